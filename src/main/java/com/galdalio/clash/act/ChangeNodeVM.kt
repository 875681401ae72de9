package com.galdalio.clash.act

import androidx.lifecycle.ViewModel

/** ChangeNodeActivity's view model; its scope runs SplashHelper's host lookup. */
class ChangeNodeVM : ViewModel()
