/*
 * Checks two shared components under Robolectric. AspectRatioImageView is given a 200×100 drawable
 * and must size itself to that 2:1 ratio under different adjust flags and measure specs. Glide
 * must find the app's single GlideModule through the manifest and apply its decode format to the
 * Glide singleton.
 */
package com.mivorio.dev546104.app985079;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseComponentsTest
{
	private static AspectRatioImageView imageView( String adjust )
	{
		// The activity is built but not set up, which is enough for a view that is only measured
		// and never attached.
		return imageView( Robolectric.buildActivity( Activity000.class ).get(), Robolectric.buildAttributeSet().addAttribute( R.attr.adjust, adjust ).build() );
	}

	private static AspectRatioImageView imageView( Activity000 screen, AttributeSet attrs )
	{
		AspectRatioImageView view = new AspectRatioImageView( screen, attrs );
		ShapeDrawable drawable = new ShapeDrawable();
		// A 200×100 intrinsic size gives a 2:1 ratio, so a derived height is half the width and a
		// derived width is twice the height.
		drawable.setIntrinsicWidth( 200 );
		drawable.setIntrinsicHeight( 100 );
		view.setImageDrawable( drawable );
		return view;
	}

	@Test
	public void aspectRatioImageViewMeasuresToItsDrawablesRatio()
	{
		AspectRatioImageView byWidth = imageView( "width" );
		// Width is fixed at 300, so the height is derived as 300 / 2 = 150, well under the 1000
		// limit.
		byWidth.measure( View.MeasureSpec.makeMeasureSpec( 300, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 1000, View.MeasureSpec.AT_MOST ) );
		assertEquals( 300, byWidth.getMeasuredWidth() );
		assertEquals( 150, byWidth.getMeasuredHeight() );

		AspectRatioImageView inBox = imageView( "width|height" );
		// Fitting by width would give 400 × 200, which overflows the 100 height limit, so the
		// height is 100 and the width becomes 2 × 100 = 200.
		inBox.measure( View.MeasureSpec.makeMeasureSpec( 400, View.MeasureSpec.AT_MOST ), View.MeasureSpec.makeMeasureSpec( 100, View.MeasureSpec.AT_MOST ) );
		assertEquals( 200, inBox.getMeasuredWidth() );
		assertEquals( 100, inBox.getMeasuredHeight() );

		// Capped by an ancestor that the shown hierarchy does not hold: the walk ends at its root.
		Activity000 home = Robolectric.buildActivity( Activity000.class ).setup().get();
		// Although a parent id and a 0.5 width ratio are given, the height still comes out at 150,
		// as with plain width adjustment.
		AspectRatioImageView uncapped = imageView( home, Robolectric.buildAttributeSet().addAttribute( R.attr.adjust, "width" )
				.addAttribute( R.attr.parentViewId, "@id/webView1" ).addAttribute( R.attr.widthRatio, "0.5" ).build() );
		( (ViewGroup)home.findViewById( android.R.id.content ) ).addView( uncapped );
		uncapped.measure( View.MeasureSpec.makeMeasureSpec( 300, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 1000, View.MeasureSpec.AT_MOST ) );
		assertEquals( 150, uncapped.getMeasuredHeight() );
	}

	@Test
	public void glideFindsTheModuleInTheManifestAndAppliesIt() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		List<GlideModule> modules = new ManifestParser( app ).parse();
		assertEquals( 1, modules.size() );
		assertTrue( modules.get( 0 ) instanceof GlideConfiguration );

		// decodeFormat is a private field of Glide, read by reflection; Glide.get builds the
		// singleton and applies the manifest modules along the way.
		Field decodeFormat = Glide.class.getDeclaredField( "decodeFormat" );
		decodeFormat.setAccessible( true );
		assertEquals( DecodeFormat.PREFER_ARGB_8888, decodeFormat.get( Glide.get( app ) ) );
	}
}
