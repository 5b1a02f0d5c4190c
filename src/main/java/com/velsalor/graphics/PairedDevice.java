/*
 * Holds one paired device for the list adapter: its display name, an attribute code that
 * Adapter_PairedDevice maps to an icon, and an id and position that stay -1 unless the longer
 * constructors set them.
 */
package com.velsalor.graphics;

public class PairedDevice {
	
private int attribute;
private String deviceName;
private int devId = -1;
private int position=-1;

/**
 * Leaves devId and position at -1; the setters can change any field after construction.
 */
public PairedDevice(String deviceName,int attribute){
	this.deviceName=deviceName;
	this.attribute=attribute;
}

public PairedDevice(String deviceName,int attribute,int devId){
	this.deviceName=deviceName;
	this.attribute=attribute;
	this.devId=devId;
}


public PairedDevice(String deviceName,int attribute,int devId,int position){
	this.deviceName=deviceName;
	this.attribute=attribute;
	this.devId=devId;
	this.position=position;
}


public String getDeviceName() {
	return deviceName;
}
public void setDeviceName(String deviceName) {
	this.deviceName = deviceName;
}
public int getAttribute() {
	return attribute;
}
public void setAttribute(int attribute) {
	this.attribute = attribute;
}

public int getDevId() {
	return devId;
}

public void setDevId(int devId) {
	this.devId = devId;
}

public void setPosition(int position){
	this.position=position;
}

public int getPosition(){
	return position;
}

}
