package com.example.tiviplex

import androidx.compose.ui.graphics.Color

/**
 * Indexes accents directly, so an out-of-range accentIndex throws here.
 */
fun getAppAccent(): Color = Color(AppTheme.accents[AppTheme.accentIndex].second)
