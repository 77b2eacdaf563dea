/*
 * Shows the app's installed version name, read from the package manager and prefixed with "v", as
 * a small, centered, dimmed line of text.
 */
package com.talrivan.assistant.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

@Composable
fun VersionLabel(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Having no keys, remember runs the package lookup once while this label stays in composition,
    // not on every recomposition.
    val version = remember {
        "v" + ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
    }
    Text(
        text = version,
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f),
        fontSize = 9.sp,
        textAlign = TextAlign.Center,
        lineHeight = 10.sp
    )
}
