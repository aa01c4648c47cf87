/*
 * Shows one article's media as a paged gallery. onCreate reads the Content and a start position
 * from the launching intent's extras. It passes both, with the container layout, to
 * RitGalleryPagerCreator.createGallery, which builds the pager inside that layout.
 */
package it.calrenex.rep.ui.activity

import android.os.Bundle
import android.widget.ImageButton
import android.widget.RelativeLayout
import it.calrenex.rep.R
import it.calrenex.rep.model.newsfeed.Content
import it.calrenex.rep.utils.RitGalleryPagerCreator

class GalleryActivity : BaseActivity() {
    var articleContent: Content? = null
    var currentPosition = 0

    companion object {
        /**
         * These are the extra keys a caller must use when building the intent. The setters are
         * private, so other classes can read the keys but not reassign them.
         */
        var CONTENT_KEY = "articleContentKey"
            private set
        var POSITION_KEY = "positionKey"
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (intent.extras != null && intent.extras!!.containsKey(CONTENT_KEY))
            articleContent = intent.getSerializableExtra(CONTENT_KEY) as Content

        if (intent.extras != null &&
                intent.extras!!.containsKey(POSITION_KEY)) {
            // Defaults to 0, the first item, when the extra is missing.
            currentPosition = intent.getIntExtra(POSITION_KEY, 0)
        }

        val container = findViewById<RelativeLayout>(R.id.container)
        RitGalleryPagerCreator.createGallery(this, container, articleContent, true, currentPosition)

        val backButton = findViewById<ImageButton>(R.id.close)
        backButton.setOnClickListener {
            finish()
        }
    }

}
