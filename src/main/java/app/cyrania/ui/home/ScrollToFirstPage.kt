/*
 * Suspends while the pager animates back to its first page, index 0.
 */
package app.cyrania.ui.home

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToFirstPage(pagerState: PagerState) { pagerState.animateScrollToPage(0) }
