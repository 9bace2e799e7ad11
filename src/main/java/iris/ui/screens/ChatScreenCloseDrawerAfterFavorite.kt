/*
 * Suspends in a coroutine until the drawer's close animation completes.
 */
package iris.ui.screens

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerAfterFavorite(drawerState: DrawerState){
  drawerState.close()
}
