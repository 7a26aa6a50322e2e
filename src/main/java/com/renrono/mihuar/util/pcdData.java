/*
 * Serializable holder for a province array and a matching jagged city array. Both setters build
 * new arrays and new AreaInfo objects from the given elements' area_id, parent_id and area_name,
 * so later changes to the source elements do not reach this holder. The getters return the stored
 * arrays themselves.
 */
package com.renrono.mihuar.util;

import java.io.Serializable;

public class pcdData implements Serializable {
    public static final String TAG = "pcdData";
    private static final long serialVersionUID = -7060210544600464481L;
    public AreaInfo[][] cities;
    public AreaInfo[] provinces;
    public AreaInfo[][] getcities(){
        return cities;
    }
    public void setcities(AreaInfo cities[][]){
        this.cities = new AreaInfo[cities.length][];
        for(int i = 0;i<cities.length;i++){
            this.cities[i] = new AreaInfo[cities[i].length];
            for(int j =0;j<cities[i].length;j++){
                AreaInfo newItem = new AreaInfo(cities[i][j].area_id,cities[i][j].parent_id,cities[i][j].area_name);
                this.cities[i][j] = newItem;
            }
        }

    }

    public AreaInfo[] getprovinces(){
        return provinces;
    }
    public void setprovinces(AreaInfo provinces[]){
        this.provinces = new AreaInfo[provinces.length];
        for(int i = 0;i<provinces.length;i++){
            AreaInfo newItem = new AreaInfo(provinces[i].area_id,provinces[i].parent_id,provinces[i].area_name);
            this.provinces[i] = newItem;
        }
    }
}
