/*
 * Builds chart data for one sleep record from a Detail's sleep stages and statuses. It places
 * control points at stage changes, fall-asleep, wake-up, and leave-bed/return-bed moments, smooths
 * them with Bazier.createCurve1, and maps the curve to GraphViewData with y = 1 - value/1000. It
 * then snaps the bed and sleep markers onto curve samples, filling bedBeans and SleepInUP, and
 * tags apnea (status 2) and heartbeat-pause (status 3) samples. Each call clears and refills the
 * instance lists, so call getSleepGraphData before reading the getters.
 */
package com.drarono.eonreston.server;

import com.drarono.eonreston.bean.Detail;
import com.drarono.eonreston.server.Bazier.CvPoint;
import com.drarono.eonreston.utils.SleepUtil;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.LineGraphView;
import com.jjoe64.graphview.LineGraphView.BedBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 查看图表 服务：生成端点坐标
 * 
 */
public class DetailServer {
	/**
	 * Control points for the curve; stage values are stored multiplied by 1000.
	 */
	private List<CvPoint> points = new ArrayList<Bazier.CvPoint>();
	/**
	 * Leave-bed (-103, wake true) and return-bed (-104, with duration) markers after snapping.
	 */
	private List<BedBean> bedBeans = new ArrayList<LineGraphView.BedBean>();
	/**
	 * Fall-asleep (-101) and wake-up (-102) markers; at the end, the first and last entries are
	 * replaced by their snapped versions.
	 */
	private List<BedBean> SleepInUP = new ArrayList<LineGraphView.BedBean>();
	private List<GraphViewData> apneaPauseList = new ArrayList<GraphView.GraphViewData>(); // 呼吸暂停
	private List<GraphViewData> heartPauseList = new ArrayList<GraphView.GraphViewData>(); // 心跳暂停
	public DetailServer() {
		super();
	}
	
	public List<CvPoint> getPoints() {
		return points;
	}
	public List<BedBean> getBedBeans() {
		return bedBeans;
	}
	
	public List<BedBean> getSleepInUp() {

		return SleepInUP;
		
	}

	public List<GraphViewData> getBreathPauseList(){
		return apneaPauseList;
		
	}
	

	public List<GraphViewData> getHeartPauseList(){
		return heartPauseList;
		
	}

	public void getHeartRateGraphData() {
	}

	/**
	 * 生成的所有 SleepState 点
	 * 
	 * @return SleepStage 点
	 */
	public GraphViewData[] getSleepGraphData(Detail detail, int timeStep) {
		// detail 可能没有数据
		if(detail ==null || detail.getBreathRate() == null || detail.getBreathRate().length == 0 || detail.getSleepState() == null || detail.getSleepState().length == 0)
			return null;
		points.clear();
		int tempY = 0;
		int tempX = 0;
		// Two duplicate anchors at x 0, y -500 start the curve below the chart, since -500 maps to
		// y 1.5.
		points.add(new CvPoint(tempX,-500));
		points.add(new CvPoint(tempX,-500));
		
		
		int tempStatus = 0;
		int tempIndex= 0;
		
		int m=0;
		List<CvPoint> leaveBed = new ArrayList<Bazier.CvPoint>();
		
		// For stages [0,0,2,3,0], sleepTimePoint is 2 and moningWakeup is 4. If the last stage is
		// nonzero, moningWakeup equals the length and no wake-up point is added. Sample 0 is
		// skipped below, so a sleepTimePoint of 0 adds no fall-asleep point.
		int moningWakeup = (detail.getBreathRate().length - 1);
		int sleepTimePoint = 0;
		if (bedBeans != null){
	            	  bedBeans.clear();
	                  SleepInUP.clear();
	                }
	      for(int j=detail.getBreathRate().length-1;j>=0;j--){
	    	  if(detail.getSleepState()[j]!=0){
	    		  moningWakeup =j+1;
	    		  break;
	    	  }
	    		  
	    	  }
	      for(int i=0;i<detail.getBreathRate().length;i++){
	    	  if(detail.getSleepState()[i]!=0){
	    		  sleepTimePoint =i;
	    		  break;
	    	  }
	    		  
	    	  }
		// 状态：-101 入睡，-102 起床，-103 离床，-104 回床
		for (int i = 0; i < detail.getBreathRate().length; i++) {
			if (i == 0) { // skip 第一个
				continue;
			}
			byte a = detail.getSleepState()[i];
			
			// Sample i sits at x = i*timeStep.
			int leaveBedX = timeStep * i;
			// Status 5 means out of bed. On entering it, a midpoint at the previous stage level is
			// added (when that level is nonzero) together with a -103 point.
			if (detail.getStatus()[i] == 5 && tempStatus != 5) {
				tempIndex = i;
				if(tempY!=0){
					points.add(new CvPoint((leaveBedX +tempX)/2,tempY*1000)); // 与之前的Y轴值相等
				}
				leaveBed.add(new CvPoint(leaveBedX, (byte) 0,-103,0)); 
				points.add(new CvPoint(leaveBedX, (byte) 0,-103,0));
				tempStatus = 5;
				tempX = leaveBedX;
				tempY = a;
			}else if (detail.getStatus()[i] != 5 && tempStatus == 5) {
				// The stay counts 60 per out-of-bed sample regardless of timeStep; status 5 at
				// indexes 10 to 12 with a return at 13 gives 180. A one-sample stay is shifted 60
				// to the right.
				int leaveBedTimes=0;
				for(int j=tempIndex;j<i;j++){
					leaveBedTimes += 60;
				}
				byte des=0;
				if(i-tempIndex==1){
					des = (byte) 60;
				}
				leaveBed.add(new CvPoint(leaveBedX + des, (byte) 0,-104, leaveBedTimes));
				tempStatus = detail.getStatus()[i];
				points.add(new CvPoint(leaveBedX + des, (byte) 0,-104, leaveBedTimes));
				tempX = leaveBedX;
				tempY = a;
			} else {
				
				tempStatus = detail.getStatus()[i];
			}

			// Otherwise, a stage change adds a point at the previous level midway since the last
			// change, but only when more than 60 apart. For example, tempX 300, x 600 and stage 2
			// give (450, 2000).
			if (sleepTimePoint== i) {
				points.add(new CvPoint(leaveBedX, (byte) 0,-101, 0));
				BedBean b = new BedBean();
				b.setData(new GraphViewData(leaveBedX, 0));
				b.setX(leaveBedX);
				b.setStatus(-101);
				b.setY(0);
				SleepInUP.add(b);
				tempX = leaveBedX;
				tempY = a;
			}  else if (a != tempY) {
				if(leaveBedX - tempX > 60)
					points.add(new CvPoint((leaveBedX + tempX)/2,tempY*1000));

				tempX = leaveBedX;
				tempY = a;
			}
			// The wake-up point is never placed left of the last control point, which keeps x
			// increasing for the curve.
			if (moningWakeup == i) { // 设为起床
				if(points.size()>0)
				if(points.get(points.size()-1).x>leaveBedX){
					leaveBedX=(int)points.get(points.size()-1).x;
				}
				BedBean b = new BedBean();
				b.setData(new GraphViewData(leaveBedX,0));
				b.setX(leaveBedX);
				b.setStatus(-102);
				b.setY(0);
				SleepInUP.add(b);
				points.add(new CvPoint(leaveBedX, (byte) 0,-102, 0));
				
				tempX = leaveBedX;
				tempY = a;
			}

		}
		// If the record ends out of bed, a closing -104 point sums statusValue instead of counting
		// 60 per sample, shifted 30 for a one-sample stay. Two end anchors then go 180 past the
		// last sample.
		int leaveBedX = (detail.getBreathRate().length - 1) * timeStep;
		if(detail.getStatus()[detail.getStatus().length - 1] == 5){
			int leaveBedTimes = 0;
			for(int j = tempIndex;j<detail.getStatus().length;j++){
				leaveBedTimes = leaveBedTimes+detail.getStatusValue()[j];
			}
			byte des=0;
			if(detail.getStatus().length-tempIndex==1){
				des = (byte) 30;
			}
			leaveBed.add(new CvPoint(leaveBedX + des, (byte) 0,-104,leaveBedTimes));
			points.add(new CvPoint(leaveBedX + des, (byte) 0,-104,leaveBedTimes));
		}
		points.add(new CvPoint(leaveBedX + 180, -500));
		points.add(new CvPoint(leaveBedX + 180, -500));
		Bazier bazier = new Bazier();
		
		CvPoint[] cp = new CvPoint[points.size()];
		
		List<CvPoint> bazierPoints = bazier
				.createCurve1(points.toArray(cp));
		float x = bazierPoints.get(0).x;
		ArrayList<GraphViewData> gvData = new ArrayList<GraphView.GraphViewData>();
		if (bazierPoints != null && bazierPoints.size() > 0) {
			Iterator<CvPoint> iter = bazierPoints.iterator();
			while (iter.hasNext()) {
				CvPoint next = iter.next();
				GraphViewData data = new GraphViewData(next.x, 
						-next.y / 1000f +1);
				gvData.add(data);

			}
		}
		 
		 // With at least two bed markers, each sleep/wake marker is inserted into leaveBed in x
		 // order: before the first, after the last, or between the neighbours it falls between.
		 // With fewer bed markers, the first and last SleepInUP entries are added.
		 if(leaveBed!=null && leaveBed.size()>1){
			 for(int i0 = 0;i0<SleepInUP.size();i0++){
						 
						 for(int i1=0;i1<leaveBed.size();i1++){
							 
							 double i2 = leaveBed.get(i1).x;
							 if(i1 == 0){
								 double i3 = leaveBed.get(i1).x;
								 if(SleepInUP.get(i0).getX() < i3){
									leaveBed.add(0, new CvPoint(SleepInUP.get(i0).getX(),SleepInUP.get(i0).getY(),
											  SleepInUP.get(i0).getStatus(),0));
									 break;
								 }
							 }
							
							 if(i1 == leaveBed.size()-1){
								 double i3 = leaveBed.get(i1).x;
								 if(SleepInUP.get(i0).getX() > i3){
									leaveBed.add(new CvPoint(SleepInUP.get(i0).getX(),SleepInUP.get(i0).getY(),
											  SleepInUP.get(i0).getStatus(),0));
									 																		}
								 break;
							 }
						 
								if (SleepInUP.get(i0).getX() >= i2) {
									double i3 = leaveBed.get(i1 + 1).x;

									if (SleepInUP.get(i0).getX() < i3) {
										if(SleepInUP.get(i0).getX() != i2){
											leaveBed.add(i1 + 1, new CvPoint(SleepInUP.get(i0).getX(),SleepInUP.get(i0).getY(),
													  SleepInUP.get(i0).getStatus(),0));
											break;
										}
									
									}

								}

							}
						}
			 
		 }else if(!SleepInUP.isEmpty()){
			 leaveBed.add(new CvPoint(SleepInUP.get(0).getX(),SleepInUP.get(0).getY(),
							  SleepInUP.get(0).getStatus(),0));
			leaveBed.add(new CvPoint(SleepInUP.get(SleepInUP.size()-1).getX(),SleepInUP.get(SleepInUP.size()-1).getY(),
					 SleepInUP.get(SleepInUP.size()-1).getStatus(),0));
		 }
		
		// Moves each leaveBed marker, in order, onto a curve sample x. It prefers an exact left
		// match, then a neighbour at y 1, then the first sample i+2..i+4 with y >= 1 (jumping
		// ahead to it), and finally the nearer neighbour. Because m advances once per matched
		// interval, markers must be sorted by x.
		for (int i = 0; i < gvData.size() - 1; i++) {
			double i2 = gvData.get(i).valueX;
			double i3 = gvData.get(i + 1).valueX;
			if (m < leaveBed.size()
					&& (leaveBed.get(m).x >= i2 && leaveBed.get(m).x < i3)) {
				double tempValue = 0;
				if(leaveBed.get(m).x==i2){
					tempValue = i2;
				}else if (gvData.get(i+1).valueY == 1) {
					tempValue = i3;
				} else if (gvData.get(i).valueY == 1) {
					tempValue = i2;
				} else {
				
					int tempI = i;
					int m2 = 2;
					int m3 = 5;
					for(int i4 = m2;i4<m3;i4++){
						if(i + i4 < gvData.size()-1){
					       double temp = gvData.get(i + i4).valueY;
							if(temp >= 1){
								tempI = i + i4;
								tempValue = gvData.get(tempI).valueX;
								break;
							}
						}
					}
					if(tempI==i){
						if(Math.abs(leaveBed.get(m).x-i2)<Math.abs(i3-leaveBed.get(m).x)){
							tempValue = i2;
						}else{
							tempValue = i3;
						}
						
					}else{
						i =tempI;
					}
					
				}
				leaveBed.get(m).x = (float)tempValue;
				m++;
			}
		}

		// -104 and -103 markers go into bedBeans with wake false and true; -101 and -102 overwrite
		// the first and last SleepInUP entries.
		for (CvPoint p : leaveBed) {
			BedBean b = new BedBean();
			b.setX(p.x);
			b.setY(p.y);
			b.setData(new GraphViewData(p.x, p.y));
			if (p.status == -104) {
				b.setWake(false);
				b.setStatusValue(p.statusValues);
				bedBeans.add(b);
			} else if (p.status == -103){
				b.setWake(true);
				bedBeans.add(b);
			}else if (p.status == -101 ) {
				SleepInUP.set(0,b);
			}else if (p.status == -102 ) {
				SleepInUP.set(SleepInUP.size()-1,b);
			}
		
		}
		GraphViewData[] mainData = new GraphViewData[gvData.size()];
		GraphViewData[] mainData1 = gvData.toArray(mainData);
	

		boolean isLast = false;
		apneaPauseList.clear();
		heartPauseList.clear();

		/**
		 * 计算呼吸暂停和心跳暂停
		 */

		for (int i = 0; i < detail.getStatus().length; i++) {
			byte status = detail.getStatus()[i];
			if (status == 2 && isLast == false) {
				int x1 = timeStep * i;
				GraphViewData data = SleepUtil.findNear(mainData1, x1, apneaPauseList);
				if (data != null) {
					data.setApneaRate(detail.getBreathRate()[i]);
					data.setHeartRate(detail.getHeartRate()[i]);
					data.setStatus(2);
					data.setStatusValue(detail.getStatusValue()[i]);
					apneaPauseList.add(data);
				}
			} else if (status == 3 && isLast == false) {
				int x1 = timeStep * i;
				GraphViewData data = SleepUtil.findNear(mainData1, x1, heartPauseList);
				if (data != null) {
					data.setApneaRate(detail.getBreathRate()[i]);
					data.setHeartRate(detail.getHeartRate()[i]);
					data.setStatus(3);
					data.setStatusValue(detail.getStatusValue()[i]);
					heartPauseList.add(data);
				}
			} else {
				isLast = false;
			}

		}
		return mainData1;
	}

}
