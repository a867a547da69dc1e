/*
 * Prints a message when constructed, which shows the class was instantiated.
 */
package com.jalrevex.ring.test;

public class TestDyClass
{
	public TestDyClass()
	{
		System.out.println("class load from disk");
	}
}
