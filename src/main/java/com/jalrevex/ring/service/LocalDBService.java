/*
 * Keeps a table of rows in memory, each column typed as int or String, loads it from a binary file
 * on construction and writes it back whole in writeData. The file holds a four-byte row count,
 * then each row's cells in column order, ints as four bytes and strings in modified UTF-8, so the
 * column classes passed in must match the ones the file was written with. Rows are located with
 * find by column name and read with the typed getters. addRow and updateRow change only the
 * in-memory copy until writeData runs.
 */
package com.jalrevex.ring.service;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalDBService {

	/**
	 * Starts empty so that a missing file leaves a table of zero rows rather than null.
	 */
	private Object[][] values = new Object[0][];
	private String[] colNames;
	private Class<?>[] colClasses;
	private File file;
	
	private void readData(File f){
		try {
			DataInputStream dis=new DataInputStream(new FileInputStream(f));
			int total=dis.readInt();
			
			values=new Object[total][];
			for(int row=0;row<total;row++){
				// Cells of any class other than int or String stay null and are neither read nor
				// written.
				values[row]=new Object[colClasses.length];
				for(int col=0;col<colClasses.length;col++){
					Class<?> clazz=colClasses[col];
					if(clazz.equals(int.class)){
						values[row][col]=dis.readInt();
					}else if(clazz.equals(String.class)){
						values[row][col]=dis.readUTF();
					}
				}
			}
			
			
			
			dis.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// a table cut short reads as no rows
			values=new Object[0][];
		}
		
		
		
	}

	public void writeData(){
		try {
			DataOutputStream dos=new DataOutputStream(new FileOutputStream(file));
			dos.writeInt(values.length);
			for(Object[] row:values){
				for(int col=0;col<colClasses.length;col++){
					Class<?> clazz=colClasses[col];
					if(clazz.equals(int.class)){
						dos.writeInt((Integer)row[col]);
					}else if(clazz.equals(String.class)){
						dos.writeUTF((String)row[col]);
					}
				}
			}
			dos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void updateRow(Object[] v,int row){
		values[row]=v;
	}
	
	public void addRow(Object[] v){
		Object[][] newValues=new Object[values.length+1][];
		System.arraycopy(values, 0, newValues, 0, values.length);
		newValues[values.length]=v;
		values=newValues;
	}

	

	
	/**
	 * defineCols must run before readData, because reading needs the column classes to know how
	 * many cells each row has and how to decode them.
	 */
	public LocalDBService(File dbFile,Class<?>[] clsCol,String[] nameCol){
		defineCols(clsCol,nameCol);
		file=dbFile;
		readData(dbFile);
	}

	private void defineCols(Class<?>[] clsCol,String[] nameCol) {
		colClasses=clsCol;
		colNames=nameCol;
	}

	/**
	 * Returns the first row, scanning from row 0, whose cell equals val; an int value matches only
	 * when passed as an Integer, and an unknown column gives -1.
	 */
	public int find(String name,Object val){
		int idx=getColIndex(name);
		if(idx>=0){
			for(int row=0;row<values.length;row++){

				if(values[row][idx].equals(val))
					return row;
			}
			return -1;
		}else{
			return -1;
		}
	}

	private int getColIndex(String name) {
		int i=0;
		for(;i<colNames.length;i++){
			String colName=colNames[i];
			if(colName.equals(name))
				break;
		}
		// A loop that ends without a match leaves i equal to the column count, which maps to -1.
		return i==colNames.length?-1:i;
	}
	
	public int getInt(String name,int row){
		int idx=getColIndex(name);
		// An unknown column name yields 0 instead of failing.
		return idx<0?0:(Integer)values[row][idx];
	}
	
	public int getInt(int row,int col){
		return (Integer)values[row][col];
	}
	
	public String getString(String name,int row){
		int idx=getColIndex(name);
		return idx<0?null:(String)values[row][idx];
	}
	
	public String getString(int row,int col){
		return (String)values[row][col];
	}
	
	public int getSize(){
		return values.length;
	}
	
	
}
