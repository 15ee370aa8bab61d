/*
 * The fragment's whole view is a bare ListView; initialize later fills it with an
 * InstructionAdapter for one permission.
 */
package com.sytenia.background.configuration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.sytenia.background.Permissions

/**
 * Lists the manual permission instructions of one permission.
 */
class InstructionFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ListView(requireContext())

    /**
     * Call only after onCreateView has run and while attached; before that, requireView throws
     * IllegalStateException.
     */
    fun initialize(permission: Permissions) {
        (requireView() as ListView).adapter = InstructionAdapter(requireActivity(), permission)
    }
}
