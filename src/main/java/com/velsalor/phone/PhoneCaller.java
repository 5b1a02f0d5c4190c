package com.velsalor.phone;

import android.graphics.Bitmap;

/**
 * One contact entry. Each property has an overloaded pair, where the no-argument form reads and
 * the one-argument form writes.
 */
public class PhoneCaller {
	
	/**
	 * 0 means no photo, and PhoneManager.getImage skips the lookup for 0.
	 */
	private int imageId=0;
	private String name;
	public String number;
	private Bitmap image;
	/**
	 * PhoneManager sets this to the 1-based slot number as a string.
	 */
	private String position;	

	/**
	 * Set the position
	 */
	public void position( String position ) {   
		this.position = position ; 
	}

	/**
	 * Get the current position
	 */
	public String position() {   
		return this.position ; 
	}
	
	/**
	 * Set the name of the caller
	 */
	public void mcontactName( String name ) {   
		this.name = name ; 
	}

	/**
	 * Get the name of the caller
	 */
	public String mcontactName() {   
		return this.name ; 
	}
	
	/**
	 * Set the number of the caller
	 */
	public void mcontactNumber( String number ) {   
		this.number = number ; 
	}

	/**
	 * Get the number of the caller
	 */
	public String mcontactNumber() {   
		return this.number ; 
	}
	
	/**
	 * Set the Image of the caller
	 */
	public void mcontactImage( Bitmap image ) {   
		this.image = image ; 
	}

	/**
	 * Get the Image of the caller
	 */
	public Bitmap mcontactImage() {   
		return this.image ; 
	}
	
	/*
	 * Constructor
	 */
    PhoneCaller(String name,
    		 String number){
        this.name = name;
        this.number = number;
    }
    
    PhoneCaller(String name,
   		 String number,
   		 Bitmap image){
       this.name = name;
       this.number = number;
       this.image = image;
    }
    
    /**
	 * Set the photo ID of the Caller
	 */
	public void mcontactImageId( int imageId ) {   
		this.imageId = imageId ; 
	}

	/**
	 * Get the photo ID of the Caller
	 */
	public int mcontactImageId() {   
		return this.imageId ; 
	}
}
