/*
 * Holds a parsed download description: a list of files, each with parts whose positive sizes add
 * up to the per-file and overall totals.
 */
package com.talbenor.utils;

import java.util.ArrayList;

class Config{
	
	/**
	 * Static, so one value is shared by every Config; the parser overwrites it for each file
	 * element.
	 */
	static String fileVersion;
	
	ArrayList<File> file = new ArrayList<Config.File>();
	String version;
	
	long getSize(){
		long result = 0L;
		for(File f : file){
			result += f.getSize();
		}
		return result;
	}
	
	static class File{
		
		/**
		 * md5 and dest belong to this File and hold the values given to its constructor.
		 */
		String md5;
		String dest;
		String name;
		ArrayList<Part> part = new ArrayList<Part>();
		
		public File(String src , String dest , String md5 , long size){
			if(src != null){
				part.add(new Part(src, md5, size));
			}
			this.md5 = md5;
			this.dest = dest;
		}
		
		long getSize(){
			long result = 0L;
			
			for(Part p : part){
				// Parts whose size was not given carry -1 and are skipped.
				if(p.size > 0L){
					result += p.size;
				}
			}
			
			return  result;
		}
		
		static class Part{
			String src;
			String md5;
			long size;
			public Part(String src , String md5 , long size){
				this.src = src;
				this.md5 = md5;
				this.size = size;
			}
		}
	}

}
