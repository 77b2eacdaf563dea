package com.talrivan.assistant

import android.app.Application

/**
 * Application entry.
 */
class TalrivanApplication : Application()
