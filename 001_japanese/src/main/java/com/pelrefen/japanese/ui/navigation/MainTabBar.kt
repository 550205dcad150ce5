/*
 * The bottom bar of the main tabs (home, library, listening when enabled, stats, profile), shown while one of them is
 * the current screen. Choosing a tab keeps one copy of each tab on the back stack.
 */
package com.pelrefen.japanese.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelrefen.japanese.data.listen.AppSurfaceRepository
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

val mainTabs = listOf(
    BottomNavItem(Screen.Home, "首页", Icons.Filled.Home, Icons.Outlined.Home),
    BottomNavItem(Screen.Library, "词库", Icons.AutoMirrored.Filled.MenuBook, Icons.AutoMirrored.Outlined.MenuBook),
    BottomNavItem(Screen.Listen, "听力", Icons.Filled.Headphones, Icons.Outlined.Headphones),
    BottomNavItem(Screen.Stats, "统计", Icons.Filled.BarChart, Icons.Outlined.BarChart),
    BottomNavItem(Screen.Profile, "我的", Icons.Filled.Person, Icons.Outlined.Person),
)

val MainTabBarHeight = 80.dp

@Composable
fun MainTabBar(navController: NavHostController, currentRoute: String?, modifier: Modifier = Modifier) {
    NavigationBar(modifier = modifier) {
        for (item in mainTabs) {
            // The listening tab shows only while the server enables it (AppSurfaceRepository).
            if (item.screen == Screen.Listen && !AppSurfaceRepository.showsListenTab()) continue
            val selected = currentRoute == item.screen.route
            NavigationBarItem(
                selected = selected,
                onClick = {
                    if (!selected) navController.navigate(item.screen.route) {
                        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                },
                icon = { Icon(if (selected) item.selectedIcon else item.unselectedIcon, contentDescription = item.label) },
                label = { Text(item.label) },
            )
        }
    }
}
