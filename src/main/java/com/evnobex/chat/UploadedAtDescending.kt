/*
 * Sorts UploadEntry items with the largest uploadedAt first by swapping the compared arguments.
 */
package com.evnobex.chat

internal class UploadedAtDescending : Comparator<UploadEntry> {
    override fun compare(a: UploadEntry, b: UploadEntry): Int =
        compareValues(b.uploadedAt, a.uploadedAt)
}
