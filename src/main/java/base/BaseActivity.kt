/*
 * Gives every screen the same start: create the view binding, set it as the content, then run
 * setupContent and initData in that order.
 */
package base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import databinding.ViewBinding

abstract class BaseActivity<VB : ViewBinding> : AppCompatActivity() {
    lateinit var binding: VB

    abstract fun createBinding(): VB

    open fun setupContent() {}

    open fun initData() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // binding is lateinit, so reading it before this line throws. Both hooks below run after
        // it and can use it.
        binding = createBinding()
        setContentView(binding.root)
        setupContent()
        initData()
    }

    fun setupTitleBar(title: String, showBack: Boolean = true) {
        // Does nothing when the activity has no action bar.
        supportActionBar?.apply {
            this.title = title
            setDisplayHomeAsUpEnabled(showBack)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The action bar's up arrow behaves exactly like the back key.
        onBackPressed()
        return true
    }
}
