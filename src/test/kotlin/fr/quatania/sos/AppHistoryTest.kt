package fr.quatania.sos

import fr.quatania.sos.host.HostApplication
import fr.quatania.sos.storage.SecureDeviceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class AppHistoryTest {
    private val store = SecureDeviceStore(RuntimeEnvironment.getApplication())

    @Test
    fun keepsTheNewestHundredEntries() {
        repeat(105) { appendAppHistory(store, "INFO", "Entrée $it", createdAt = 1_000L + it) }

        val history = readAppHistory(store)
        assertEquals(100, history.size)
        assertEquals("Entrée 104", history.first().title)
        assertEquals("Entrée 5", history.last().title)
    }

    @Test
    fun parsesBackWhatWasAppendedGroupedBySession() {
        val escort = { stage: HistorySessionStage -> HistorySessionRef.escort("e1", "HOME", stage, "Maison") }
        appendAppHistory(store, "ESCORT", "Escorte démarrée", "Maison", escort(HistorySessionStage.STARTED), 1_000L)
        appendAppHistory(store, "ESCORT_CHECK", "Je vais bien", "ok", HistorySessionRef.escort("e1", sessionStage = HistorySessionStage.PAUSED), 2_000L)
        appendAppHistory(store, "ESCORT_COMPLETED_LOCAL", "Arrivée locale", "", escort(HistorySessionStage.LOCAL_ARRIVAL), 3_000L)
        appendAppHistory(store, "ESCORT_COMPLETED_OK", "Arrivée confirmée", "", escort(HistorySessionStage.FINISHED), 4_000L)
        appendAppHistory(store, "SOS", "SOS transmis", "", HistorySessionRef.sos("s1", HistorySessionStage.SENT), 5_000L)
        appendAppHistory(store = store, type = "SAFEE_CASE", summary = "Alarm_ON recu pendant SOS actif", payload = "Aucun second SOS lance.")

        val rows = historyJournalRows(readAppHistory(store))
        assertEquals(3, rows.size)

        val external = rows[0].latest
        assertNull(rows[0].kind)
        assertEquals(listOf("SAFEE_CASE", "Alarm_ON recu pendant SOS actif", "Aucun second SOS lance."), listOf(external.type, external.title, external.detail))

        assertEquals(HistorySessionKind.SOS, rows[1].kind)
        assertEquals(HistorySessionRef("s1", HistorySessionKind.SOS, HistorySessionStage.SENT), rows[1].session)

        val journey = rows[2]
        assertEquals(HistorySessionKind.ESCORT, journey.kind)
        assertEquals(listOf(1_000L, 2_000L, 3_000L, 4_000L), journey.entries.map { it.createdAt })
        assertEquals(HistorySessionStage.PAUSED, journey.entries[1].session?.stage)
        assertEquals(1_000L, journey.startedAt)
        assertEquals(3_000L, journey.endedAt)
        assertEquals("Arrivée confirmée", journey.outcome?.title)
        assertEquals("Maison", journey.destination)
    }
}
