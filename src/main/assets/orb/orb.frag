// The protection orb, plainest form: the Fallback's disc (palette C at the centre, A, then B at the rim) whose
// radius breathes and beats. GlOrb looks every uniform up by name; those this shader leaves out are ignored.
precision mediump float;
uniform vec2 uResolution;
uniform float uBreath;
uniform vec3 uPaletteA;
uniform vec3 uPaletteB;
uniform vec3 uPaletteC;
uniform vec2 uHeartbeat;

void main() {
    float size = min(uResolution.x, uResolution.y);
    float radius = size * (0.425 + 0.01 * uBreath + 0.01 * uHeartbeat.x);
    float d = length(gl_FragCoord.xy - 0.5 * uResolution) / radius;
    vec3 color = d < 0.43 ? mix(uPaletteC, uPaletteA, d / 0.43) : mix(uPaletteA, uPaletteB, (d - 0.43) / 0.57);
    float inside = 1.0 - smoothstep(0.98, 1.0, d);
    gl_FragColor = vec4(color * inside, inside);
}
