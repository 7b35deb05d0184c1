/*
 * Semaphore with one permit, used as a named lock: acquire blocks while another caller holds it,
 * until release.
 */
package it.brinotor.utils;

import java.util.concurrent.Semaphore;

public class Mutex extends Semaphore {
	public static final String TAG = Mutex.class.getSimpleName();

	private String name;

	@Override
	public void release() {
		super.release();
	}

	@Override
	public void acquire() throws InterruptedException {
		super.acquire();
	}

	public Mutex(String name) {
		super(1);
		this.name = name;
	}
}
