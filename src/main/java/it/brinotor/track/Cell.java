/*
 * Serializable pair linking a run's navigation info with its data pack.
 */
package it.brinotor.track;

import java.io.Serializable;

public class Cell implements Serializable {
	private static final long serialVersionUID=1L;

	public MyNaviRunInfo info;
	public MyDataPack pack;

}
