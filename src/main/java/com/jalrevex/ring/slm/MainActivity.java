/*
 * On creation, stores itself in the static instance that SmartLocalMachine.reboot needs, then
 * starts a LocalHttpService serving files from the folder "local", resolved against the process's
 * working directory.
 */
package com.jalrevex.ring.slm;

import android.app.Activity;
import android.os.Bundle;

import com.jalrevex.ring.serv.http.LocalHttpService;
import com.jalrevex.ring.ss.ResourceAdaptor;

import java.io.File;

public class MainActivity extends Activity {
	public static MainActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		LocalHttpService service = new LocalHttpService();
		service.setResourceAdaptor(new ResourceAdaptor(new File("local")));
		service.start();
	}
}
