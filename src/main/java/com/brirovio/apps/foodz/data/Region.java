/*
 * Holds a region of a city (ville) with ids, names, commune info and a commune code, plus a public
 * isChecked flag that has no accessors. The three constructors fill more or fewer fields, and any
 * field a constructor omits keeps its Java default.
 */
package com.brirovio.apps.foodz.data;

public final class Region {
    protected int Id;
    protected int IdVille;
    protected String Name;
    protected String VilleName;
    protected String CommuneInfo;
    protected int communeCode;
    public boolean isChecked;

    public Region(int id, int idVille, String villeName, String name, String communeInfo, int communeCode) {
        this.Id = id;
        IdVille = idVille;
        VilleName = villeName;
        Name = name;
        CommuneInfo = communeInfo;
        this.communeCode = communeCode;
    }


    /**
     * Leaves communeCode at 0.
     */
    public Region(int id, int idVille, String villeName, String name, String communeInfo) {
        this.Id = id;
        IdVille = idVille;
        VilleName = villeName;
        Name = name;
        CommuneInfo = communeInfo;
    }

    /**
     * Leaves VilleName and CommuneInfo null and communeCode 0.
     */
    public Region(int id, int idVille, String name) {
        this.Id = id;
        IdVille = idVille;
        Name = name;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public int getIdVille() {
        return IdVille;
    }

    public void setIdVille(int idVille) {
        IdVille = idVille;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getCommuneInfo() {
        return CommuneInfo;
    }

    public void setCommuneInfo(String communeInfo) {
        CommuneInfo = communeInfo;
    }

    public String getVilleName() {
        return VilleName;
    }

    public void setVilleName(String villeName) {
        VilleName = villeName;
    }

    public int getCommuneCode() {
        return communeCode;
    }

    public void setCommuneCode(int communeCode) {
        this.communeCode = communeCode;
    }
}
