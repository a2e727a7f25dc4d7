/*
 * Entry activity that only inflates activity_main; all screen behaviour comes from what that
 * layout holds.
 */
package com.solletor.tv

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** 启动页：布局里的 FragmentContainerView 载入 SearchFragment。 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
