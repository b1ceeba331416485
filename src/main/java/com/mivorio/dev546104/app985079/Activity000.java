/*
 * Gets each class name's label through PackageManager and fills a ListView built in code. A tap
 * starts the class at the same position.
 */
package com.mivorio.dev546104.app985079;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: lists the screens named in R.array.activity_000_classes by their titles and
 * opens the one tapped.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Used by onItemClick. A list position indexes this array directly because titles is filled in
	 * the same order.
	 */
	private String[] classNames;

	@Override
	protected void setContentView()
	{
		classNames = getResources().getStringArray( R.array.activity_000_classes );
		List<CharSequence> titles = new ArrayList<CharSequence>();
		PackageManager packageManager = getPackageManager();
		for ( String className : classNames )
		{
			try
			{
				titles.add( packageManager.getActivityInfo( new ComponentName( this, className ), 0 ).loadLabel( packageManager ) );
			}
			catch ( PackageManager.NameNotFoundException e )
			{
				// A class with no manifest entry is listed under its class name, so one bad entry
				// does not break the list.
				titles.add( className );
			}
		}

		ListView listView = new ListView( this );
		listView.setAdapter( new ArrayAdapter<CharSequence>( this, android.R.layout.simple_list_item_1, titles ) );
		listView.setOnItemClickListener( this );
		setContentView( listView );
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		startActivity( new Intent().setClassName( this, classNames[position] ) );
	}
}
