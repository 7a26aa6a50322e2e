/*
 * Orders maps by the java.sql.Timestamp stored under keyName, newest first: a map holding 2000 ms
 * sorts before one holding 1000 ms, because compare then returns -1.
 */
package com.renrono.mihuar.util;

import java.sql.Timestamp;
import java.util.Comparator;
import java.util.Map;

public class MapCompare implements Comparator {
	private String keyName;
	
	public MapCompare(String keyName) {
		this.keyName = keyName;
	}

	@Override
	public int compare(Object o1, Object o2) {
		Map m1 = (Map) o1;
		Map m2 = (Map) o2;
		
		Timestamp time1 = (Timestamp) m1.get(this.keyName);
		Timestamp time2 = (Timestamp) m2.get(this.keyName);
		
		long Ttime1 = time1.getTime();
		long Ttime2 = time2.getTime();
		if(Ttime2 > Ttime1) return 1;
		else if(Ttime1 > Ttime2) return -1;
		else  return 0;
	}
	
	
	}
