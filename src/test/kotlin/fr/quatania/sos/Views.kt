package fr.quatania.sos

import android.view.View
import android.view.ViewGroup

/** The view and every view under it, depth first: how the screen tests find the maps and the film they show. */
internal fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
