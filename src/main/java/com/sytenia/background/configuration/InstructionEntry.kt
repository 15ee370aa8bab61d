package com.sytenia.background.configuration

/**
 * One step of the manual permission instructions: an image and the text beside it.
 */
class InstructionEntry(private val image: Int, private val text: String) {
    fun getInstructionImage(): Int = image

    fun getInstructionText(): String = text
}
