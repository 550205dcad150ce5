/*
 * Lists the PDF layouts a word sheet can be printed in, each with the label shown to the user.
 */
package com.pelrefen.japanese.service

enum class PdfTemplate(val displayName: String) {
    WRITE_JAPANESE("默写日语"),
    WRITE_CHINESE("默写中文"),
    COMPARISON("中日对照"),
}
