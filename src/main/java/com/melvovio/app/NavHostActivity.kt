/*
 * Declares an AppCompatActivity subclass with no members of its own.
 */
package com.melvovio.app

import androidx.appcompat.app.AppCompatActivity

class NavHostActivity : AppCompatActivity()
