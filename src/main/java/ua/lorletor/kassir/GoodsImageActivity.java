/*
 * Captions the screen with the code and the name, joined by a space, and decodes the image file at
 * FileName straight into the ImageView.
 */
package ua.lorletor.kassir;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the photo of a good: the file FileName, captioned with GoodsCode and GoodsName.
 */
public class GoodsImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goodsimage);
		Intent intent = getIntent();
		TextView name = (TextView) findViewById(R.id.imagename);
		name.setText(intent.getStringExtra("GoodsCode") + " " + intent.getStringExtra("GoodsName"));
		ImageView image = (ImageView) findViewById(R.id.imgGoodView);
		// decodeFile returns null for a missing or undecodable file, which leaves the image view
		// empty.
		image.setImageBitmap(BitmapFactory.decodeFile(intent.getStringExtra("FileName")));
	}
}
