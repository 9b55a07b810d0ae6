/*
 * Shows one image from the URL passed in the image_url extra, loading it with Picasso into imgZoom
 * behind a grey placeholder. When the load succeeds, the progress bar is hidden, the image is
 * shown and its bitmap is kept in bmp.
 */
package net.obtavel.edubook

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_image_zoom.*

class ImageZoomActivity : AppCompatActivity() {
    private var bmp: Bitmap?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_zoom)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title=""
        toolbar.setNavigationOnClickListener { finish() }
        // The activity must be started with extras; otherwise !! throws.
        val args = intent.extras!!
        val imgUrl=args.getString("image_url")
        // With no URL nothing is loaded, and the progress bar stays visible.
        if (imgUrl!=null)
            Picasso.with(this@ImageZoomActivity).load(imgUrl).tag(imgZoom).placeholder(R.drawable.grey).into(imgZoom,object : com.squareup.picasso.Callback {
                override fun onSuccess() {
                    progressBar.visibility=View.GONE
                    imgZoom.visibility=View.VISIBLE

                    // The bitmap is read from the view, where Picasso has just placed it.
                    bmp = (imgZoom.drawable as BitmapDrawable).bitmap

                }

                override fun onError() {
                }

            })
    }

    override fun onDestroy() {
        // A load still running would call back into this closed screen.
        Picasso.with(this).cancelRequest(imgZoom)
        super.onDestroy()
    }
}
