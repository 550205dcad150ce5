/*
 * Mutable fields in one shared object. They keep their values until they are overwritten, and
 * nothing here clears them.
 */
package com.pelrefen.japanese.data.listen

import com.pelrefen.japanese.ui.listen.ListenPlayerViewModel

/**
 * 跨页面传递当前选中书籍与播放数据源的单例。
 */
object ListenNavState {
    var book: ShadowBookDto? = null
    var readingBook: ReadingBookDto? = null

    /** 进入播放页时使用的播放数据源。 */
    var playerSource: ListenPlayerViewModel.Source? = null
}
