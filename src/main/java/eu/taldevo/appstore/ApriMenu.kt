/*
 * Opens the drawer, suspending until DrawerState.open returns.
 */
package eu.taldevo.appstore

import androidx.compose.material3.DrawerState

suspend fun apriMenu(drawerState: DrawerState) { drawerState.open() }
