/*
 * Builds the movie and series browsers and the parts the live screen shares with them.
 * BrowseScreen starts loading through LoadSection, then lays out the search field, the category
 * column and a poster grid fed by the view model's filtered streams. LoadSection waits until the
 * requested section's categories replace the previous ones before it fetches streams. CategoryList
 * and SearchField only read and write view-model state, so all selection and filtering live in
 * MainViewModel.
 */
package com.valvovik.one.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.valvovik.one.data.XtreamCategory

/**
 * Movies ("vod") or series: categories and a poster grid of the chosen one.
 */
@Composable
fun BrowseScreen(viewModel: MainViewModel, type: String, navController: NavController) {
    val accent = Color(viewModel.accentColor.collectAsState().value)
    val streams by viewModel.filteredStreams.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()

    LoadSection(viewModel, type)

    Column(Modifier.fillMaxSize().background(Color.Black).padding(8.dp)) {
        SearchField(viewModel, accent)
        Row(Modifier.fillMaxSize()) {
            // A category is drawn as selected when it equals the view model's choice; data-class
            // equality compares both id and name.
            CategoryList(viewModel, type) { category, focused ->
                CategoryLabel(category == selectedCategory, accent, category).Content(focused)
            }
            // Adaptive fits as many columns of at least 110dp as possible: a 784dp-wide area gives
            // 7 columns of 112dp each.
            LazyVerticalGrid(GridCells.Adaptive(110.dp), Modifier.weight(1f).testTag("grid")) {
                // Stream ids are the item keys, so they must be unique within the list, because
                // Compose rejects duplicate keys.
                items(streams, key = { it.streamId }) { stream ->
                    var focused by remember { mutableStateOf(false) }
                    // Padding comes before aspectRatio, so a 112dp cell holds a poster 100dp wide
                    // and 150dp tall.
                    Box(
                        Modifier.padding(6.dp).aspectRatio(2f / 3f).onFocusChanged { focused = it.isFocused }
                            .clickable(onClick = SelectStreamAction(type, navController, stream))
                            .testTag("tile_${stream.streamId}")
                    ) { StreamTile(stream, accent).Content(focused) }
                }
            }
        }
    }
}

/**
 * Loads a section ("live", "vod" or "series"): its categories, then the chosen category's streams.
 */
@Composable
internal fun LoadSection(viewModel: MainViewModel, type: String) {
    val allCategories by viewModel.xtreamCategories.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    // Until this section's categories arrive, the flows still hold the last section's.
    val lastSection = remember { viewModel.xtreamCategories.value }
    LaunchedEffect(type) { viewModel.fetchXtreamCategories(type) }
    // Re-runs whenever the choice or the category list changes, and each new run cancels the one
    // before it.
    LaunchedEffect(selectedCategory, allCategories) {
        // This compares identity, not equality: only a new list instance from this section's fetch
        // lets streams load.
        if (allCategories === lastSection) return@LaunchedEffect
        // A selection left over from another section loads nothing unless an equal category exists
        // in this list.
        selectedCategory?.takeIf { it in allCategories }?.let { viewModel.fetchXtreamStreams(type, it.categoryId) }
    }
}

/** The column of the section's (searched) categories; a click selects one, [tab] draws it. */
@Composable
internal fun CategoryList(
    viewModel: MainViewModel,
    type: String,
    tab: @Composable (category: XtreamCategory, focused: Boolean) -> Unit
) {
    val categories by viewModel.filteredCategories.collectAsState()
    // A fixed 160dp column; the grid or channel list beside it takes the remaining width.
    LazyColumn(Modifier.width(160.dp).fillMaxHeight()) {
        items(categories) { category ->
            var focused by remember { mutableStateOf(false) }
            Box(
                Modifier.fillMaxWidth().height(44.dp).onFocusChanged { focused = it.isFocused }
                    .clickable(onClick = SelectCategoryAction(viewModel, type, category))
            ) { tab(category, focused) }
        }
    }
}

/** The search field of the browse screens; it filters both categories and streams. */
@Composable
internal fun SearchField(viewModel: MainViewModel, accent: Color) {
    val query by viewModel.searchQuery.collectAsState()
    // Every keystroke goes straight to the view model, so the shown text always mirrors
    // searchQuery.
    OutlinedTextField(
        value = query,
        onValueChange = viewModel::setSearchQuery,
        label = { Text("Search") },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = accent),
        modifier = Modifier.fillMaxWidth().testTag("search")
    )
}
