/*
 * Holds in-progress test creation or editing data in one process-wide object. clear resets every
 * field and empties tempTimeLimits in place instead of replacing the map.
 */
package com.obberex.mathapp.utils

object TestCreationFlowState {
    var tempTitle: String = ""
    var tempDescription: String = ""
    var selectedProblemIds: List<String> = emptyList()
    var isEditing: Boolean = false
    var editingTestId: String? = null
    var tempTimeLimits: MutableMap<String, Long> = mutableMapOf()

    fun clear() {
        tempTitle = ""
        tempDescription = ""
        selectedProblemIds = emptyList()
        isEditing = false
        editingTestId = null
        tempTimeLimits.clear()
    }
}
