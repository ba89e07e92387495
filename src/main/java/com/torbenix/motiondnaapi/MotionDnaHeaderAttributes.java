package com.torbenix.motiondnaapi;

/**
 * Header attributes describing a recorded data set.
 * 
 */
public class MotionDnaHeaderAttributes {
	
	/**
	 * The gender of the data set.
	 *
	 */
	public enum MotionDnaGenderAttribute{
		Unspecified,
		Female,
		Male
	}
	
	/**
	 * The quality of the dataset.
	 */
	public enum MotionDnaDatasetQualityAttribute{
		Good,
		Bad
	}
	
	/**
	 * Defaults: unspecified gender, age 0, good quality,
	 * -1 for distance, height and weight, and an empty note.
	 * 
	 */
	public MotionDnaHeaderAttributes(){
		gender = MotionDnaGenderAttribute.Unspecified;
		age = 0;
		quality = MotionDnaDatasetQualityAttribute.Good;
		// The value -1 marks distance, height and weight as not given, which keeps it apart from a
		// real measurement of 0.
		distance = -1;
		height = -1;
		weight = -1;
		// The note starts as an empty string rather than null, so it can be read without a null
		// check.
		note = new String();
	}
	
	/**
	 * Age of the current user.
	 */
	public int age;
	
	/**
	 * Gender of the current user.
	 */
	public MotionDnaGenderAttribute gender;
	
	/**
	 * Quality of the set.
	 */
	public MotionDnaDatasetQualityAttribute quality;
	
	/**
	 * A user defined, distance of the total walked path.
	 */
	public double distance;
	
	/**
	 * The user height.
	 */
	public double height;
	
	/**
	 * The user weight.
	 */
	public double weight;
	
	
	/**
	 * A note attribute.
	 */
	public String note;

}
