/*
 * Gives every Beton.BetonActivityListener callback an empty body, so a subclass overrides only the
 * lifecycle events it needs and inherits no-ops for the rest.
 */
package privedex.tools;

import android.content.Intent;

import privedex.modules.Beton;

public class ABetonActivityListener implements Beton.BetonActivityListener{
	
	/**
	 * Protected, so instances come only from subclasses or this package.
	 */
	protected ABetonActivityListener() {
	}

	@Override
	public void onCreate(Beton.BetonActivity _activity) {
	}

	@Override
	public void onDestroy(Beton.BetonActivity _activity) {
	}

	@Override
	public void onStop(Beton.BetonActivity _activity) {
	}

	@Override
	public void onActivityStart(Beton.BetonActivity _activity) {
	}

	@Override
	public void onAppStart(Beton.BetonActivity _activity) {
	}
	
	@Override
	public void onPause(Beton.BetonActivity _activity) {
		
	}

	@Override
	public void onResume(Beton.BetonActivity _activity) {		
	}

	@Override
	public void onActivityResult(Beton.BetonActivity _activity, int requestCode, int resultCode, Intent data) {		
	}

	/**
	 * Returns false on each call; a subclass that must react to back presses overrides this.
	 */
	@Override
	public boolean onBackPressed(Beton.BetonActivity _activity) {
		return false;
	}
	
}
