/*
 * Records one play result. post parses seven query parameters: surl and six integers. It creates a
 * file named by the current time under rcd/yyyy-MM/day in the resource root and writes the values
 * with DataOutputStream. It then adds playtime to a running int stored in a "total" file in the
 * same day directory. It replies "suc", or "fail" when a directory can't be created or the record
 * write fails.
 */
package com.jalrevex.ring.serv;

import com.jalrevex.ring.serv.http.LocalHttpRequest;
import com.jalrevex.ring.serv.http.LocalHttpResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LocalScoreService extends LocalHttpService {

	 private void reportErr(LocalHttpResponse response){
		 response.getWriter().print("fail");
		 response.outputPageStream();
	 }
	 
	 /**
	  * Returns null if the month or day directory can't be made; the result of creating rcd is not
	  * checked. The day is not zero-padded, so day 3 gives directory "3". The file name has
	  * one-second resolution, so two records in the same second share a file and the later one
	  * replaces the earlier.
	  */
	 private File getScoreFile(File root){
		 File file=null;
		 File usrDir=new File(root,"rcd");
		 if(!usrDir.exists()){
			 usrDir.mkdir();
		 }
		 SimpleDateFormat dateFm = new SimpleDateFormat("yyyy-MM");
		 Calendar cal = Calendar.getInstance();
		 Date date=cal.getTime();
		 String regtime = dateFm.format(date);
		 File monthDir = new File(usrDir,regtime);
		 if(!monthDir.exists()){
			 boolean r = monthDir.mkdir();
			 if(!r){
				 return file;
			 }
		 }
		 
		 int day = cal.get(Calendar.DAY_OF_MONTH);
		 File dayDir  = new File(monthDir,""+day);
		 if(!dayDir.exists()){
			 boolean r = dayDir.mkdir();
			 if(!r){
				 return file;
			 }
		
		 }
		 SimpleDateFormat dateFm1 = new SimpleDateFormat("HH-mm-ss");
		 regtime = dateFm1.format(date);
		 file = new File(dayDir,regtime);
		 return file;
	 }
	 
	 /**
	  * Read, add, rewrite: a missing file starts at 0, and an existing 120 plus time 30 is stored
	  * as 150. Errors are only printed, so the caller still replies "suc".
	  */
	 private void saveTotalFile(File total,int time){
		 int totalTime = 0;
		try {
			if(total.exists()){
			 DataInputStream dis = new DataInputStream(new FileInputStream(total));
			 totalTime = dis.readInt();
			 dis.close();
			}
			totalTime += time;
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(total));
			dos.writeInt(totalTime);
			dos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	 }
	 
	@Override
	public void post(LocalHttpRequest request,
			LocalHttpResponse response) {
		String surl = request.getParam("surl");
		String star = request.getParam("star");
		String right = request.getParam("right");
		String wrong = request.getParam("wrong");
		String score = request.getParam("score");
		String corn = request.getParam("corn");
		String playtime = request.getParam("playtime");
		
	    // A missing or non-numeric parameter throws here, before any directory or file is touched.
	    int istar = Integer.parseInt(star);
	    int iright = Integer.parseInt(right);
	    int iwrong = Integer.parseInt(wrong);
	    int iscore = Integer.parseInt(score);
	    int icorn = Integer.parseInt(corn);    
	    int iplaytime = Integer.parseInt(playtime);
		
		
		request.getInputStream();
		File localServRoot = request.getResourceAdaptor().getRootDir();
		File scoreFile = getScoreFile(localServRoot);
		if(scoreFile==null){
			reportErr(response);
			return ;
		}else{
			try {
				// Field order is UTF surl, then the ints star, right, wrong, score, corn and
				// playtime; a reader must follow the same order.
				DataOutputStream dos = new DataOutputStream(new FileOutputStream(scoreFile));
				dos.writeUTF(surl);
				dos.writeInt(istar);
				dos.writeInt(iright);
				dos.writeInt(iwrong);
				dos.writeInt(iscore);
				dos.writeInt(icorn);
				dos.writeInt(iplaytime);
				dos.close();
			} catch (IOException e) {
				e.printStackTrace();
				reportErr(response);
				return ;
			}
			// The total sits beside the record files in the day directory, so it sums playtime per
			// day.
			File total = new File(scoreFile.getParent(),"total");
			saveTotalFile(total,iplaytime);
			response.getWriter().print("suc");
			response.outputPageStream();
		}
	}

}
