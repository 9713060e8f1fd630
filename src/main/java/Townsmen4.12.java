import java.util.Vector;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Townsmen4 extends MIDlet implements PlayerListener {
	short[] shortValues;
	short[][] shortRows;
	public Display2 display;
	public Thread thread;
	public int state;
	public int subState;
	public boolean running;
	private int[] intValues;
	public int index;
	static byte[] byteValues;
	static byte byteFlag;
	static String[][] texts;
	private Vector items;
	public static byte[] primaryBytes;
	public static byte[] secondaryBytes;
	static byte[][] resourceGroups;
	static byte[] levelProduction;
	static byte[] jobDurations;
	static short[][] jobStats;
	static byte[][][] storageLimits;
	static byte[][] buildTimes;
	static byte[][] downgradeTimes;
	static short[][][] buildCosts;
	static byte[][][] upkeepCosts;
	static byte[][] actionIntervals;
	static byte[][][] actionTable;
	static byte[] betterTileTypes;
	static byte[] worseTileTypes;
	static short[] eraStartDays;
	static byte[] eventChances;
	static byte[] eventIntervals;
	static short[] resourceNameIds;
	static short[] jobNameIds;
	private int counter;
	public static String label;
	public int tickCount;
	public int day;
	public boolean periodActive;
	public int periodOffset;
	public int periodStart;
	public int nextPeriodTick;
	public boolean eventsDisabled;
	public String eventMessage;
	public Cell eventCell;
	public byte phaseValue;
	public byte phaseDirection;
	public boolean primaryEventsEnabled;
	public boolean secondaryEventsEnabled;
	public Cell townCell;
	int endReason;
	public byte workerLimit;
	public byte workersUsed;
	public byte[][] workerNeeds;
	public boolean eventPending;
	int dailyCount;
	Vector requestQueue;
	public int gridWidth;
	public int gridHeight;
	public Cell[][] grid;
	public Vector tasks;
	public Task activeTask;
	public int spawnTimer;
	public int secondaryTimer;
	public boolean weeklySpawnDone;
	Vector pendingTasks;
	public short eventTimer;
	public byte era;
	public int[][] notices;
	public Cell[] noticeCells;
	public static byte[][] jobFlags;
	public static int guardKey0 = 57360;
	public static int guardKey1 = 46846;
	public static int guardKey2 = 657;
	public static int guardKey3 = 47954;
	public static int guardKey4 = 57360;
	public static int guardKey5 = 54115;
	public static int guardKey6 = 61861;
	public static int guardKey7 = 42901;

	public void updateWorldEvents() {
		if (guardKey0 != Guard.KEYS[0]) return;
		if(!primaryEventsEnabled && !secondaryEventsEnabled) return;
		if(activeTask!=null) {
			if(activeTask.state==3) activeTask=null;
		}
		Vector sources = findCells(10, false, -1);
		if(primaryEventsEnabled) {
			// every seventh day each type-10 cell sends out five tasks
			if( (day+1)%7==0) {
				if(!weeklySpawnDone) {
					if(sources.size()>0) {
						for(int ct = 0; ct<sources.size(); ct++) {
							Cell source=(Cell)sources.elementAt(ct);
							for(int i=0; i<5; i++) {
								// Each task covers 20 units of storage[9]; with storage[9] = 30
								// tasks 0 and 1 go to type 9 and the other three pick type 19 or 4
								// at random.
								int sp=5*4;
								int targetType;
								if(i*sp<=source.storage[9]) targetType=9;
								else if(randomBetween(0,1)==0) targetType=19;
								else targetType=4;
								Cell target=findNearestCell(source.gridX, source.gridY, targetType, -1, false);
								if(target!=null) {
									Task task=new Task(this,17, source, target);
									task.kind=8;
									// Staggers the five tasks 5 ticks apart.
									task.delay=i*5;
									tasks.addElement(task);
								}
							}
						}
						// This method runs every tick, so the flag stops a second spawn within the
						// same seventh day; it is cleared on the next day.
						weeklySpawnDone=true;
					}
				}
			} else if((day+1)%7!=0) weeklySpawnDone=false;
		}
		if(spawnTimer>0) spawnTimer--;
		else {
			int chance=0;
			if(randomBetween(0,0)==0 && primaryEventsEnabled) chance=75;
			if(chance>0 && chance>=randomBetween(1,100)) {
				int kind=randomBetween(5,12);
				// Kinds 8 to 12 all become 12.
				if(kind>=8) kind=12;
				if(sources.size()>0) {
					Cell source=(Cell)sources.elementAt(randomBetween(0, sources.size()-1));
					int targetType=0, taskKind=0;
					Cell target;
					// kinds 5 and 6 fall through to share the spawn code
					switch(kind) {
						case 5:
							if(randomBetween(1,100)<=80) targetType=11;
							else targetType=20;
							taskKind=17;
						case 6:
							// Checking targetType keeps the choice made by an earlier case the
							// code fell through from.
							if(targetType==0) {
								targetType=5;
								taskKind=18;
							}
						case 12:
							if(targetType==0) {
								targetType=13;
								taskKind=6;
							}
							target=findNearestCell(source.gridX, source.gridY, targetType, -1, false);
							if(target!=null) {
								Task task=new Task(this,17, source, target);
								task.kind=(byte)taskKind;
								task.start();
								tasks.addElement(task);
							}
						break;
					}
				}
			}
			// 450 ticks is three days.
			spawnTimer=450;
		}
		if(secondaryTimer>0) secondaryTimer--;
		else {
			int chance=0;
			if(randomBetween(1,1)==1 && secondaryEventsEnabled) chance=75;
			if(chance>0 && chance>=randomBetween(1,100)) {
				int action=randomBetween(0,4);
				Vector sheepCells=findCells(20, false, -1);
				switch(action) {
					case 0:
						if(sheepCells.size()>0) {
							Vector seedCells=findCells(19, false, -1);
							if(seedCells.size()<sources.size() && randomBetween(0,1)==0) {
								Cell source=(Cell)sources.elementAt(randomBetween(0, sources.size()-1));
								Cell target=findNearestCell(source.gridX, source.gridY, 0, -1, false);
								if(target!=null) {
									target.isForeign=true;
									target.isMarked=true;
									startJob(target,9);
									target.production=1;
									setCursor(target.gridX,target.gridY);
									queueRequest(0,35);
								}
							} else if(seedCells.size()>0) {
								Cell cell=(Cell)seedCells.elementAt(randomBetween(0,seedCells.size()-1));
								if(cell.level<2 && cell.timer==0) {
									completeJob(cell);
									setCursor(cell.gridX, cell.gridY);
									queueRequest(0,36);
									eventPending=true;
								}
							}
						}
					break;
					case 1:
						if(sheepCells.size()>0) {
							Cell cell=(Cell)sheepCells.elementAt(randomBetween(0, sheepCells.size()-1));
							if(cell.level<2 && cell.timer==0) {
								completeJob(cell);
								setCursor(cell.gridX, cell.gridY);
								queueRequest(0,37);
								eventPending=true;
							}
						}
					break;
					case 2:
					case 3:
					case 4: {
						Cell marked=null;
						if(sheepCells!=null && sheepCells.size()>0) {
							for(int ct=0; ct<sheepCells.size(); ct++) {
								if(((Cell)sheepCells.elementAt(ct)).isMarked) {
									marked=(Cell)sheepCells.elementAt(ct);
									break;
								}
							}
							if(marked!=null) {
								Cell target=findNearestCell(marked.gridX, marked.gridY, 17, -1, false);
								if(target!=null && activeTask==null) {
									activeTask=new Task(this,18, marked, target);
									activeTask.start();
									tasks.addElement(activeTask);
								}
							}
						}
					}
					break;
				}
			}
			// Seven to ten days between secondary events.
			secondaryTimer=randomBetween(1050,1500);
		}
	}

	public void queueRequest(int category, int textId) {
		if (guardKey7 != Guard.KEYS[7]) return;
		// The entry holds {1, category, textId}.
		short event[] = new short[3];
		event[0]=1;
		event[1]=(short)category;
		event[2]=(short)textId;
		requestQueue.addElement(event);
	}

	void assignJob(Cell cell, int type, short duration) {
		if (guardKey4 != Guard.KEYS[4]) return;
		cell.type=(byte)type;
		if(cell.type>=0 && cell.type<5) cell.variant=(byte)randomBetween(0,3);
		for(int r=0; r<3; r++ ) {
			// Each stat is random in the top third of the job's value; 30 gives 21 to 30.
			cell.stats[r]=(short)randomBetween(jobStats[type][1]-jobStats[type][1]/3+1, jobStats[type][1]);
		}
		for(int r=0; r<3; r++ ) cell.maxStats[r]=cell.stats[r];
		cell.timer=duration;
		spawnEffectGroup(cell.timer, 4, cell.gridX, cell.gridY, 0,-24, 47,36,0, 10, 0, 2);
		// Tasks waiting on this cell in state 3 are restarted.
		for(int ct=cell.tasks.size(); --ct>=0;) {
			Task task=(Task)cell.tasks.elementAt(ct);
			if(task.state==3) task.restart();
		}
	}

	// starts the upgrade of a cell to its next level
	void completeJob(Cell cell) {
		if (guardKey4 != Guard.KEYS[4]) return;
		// Table times are in days; 150 ticks make one day, so a value of 2 gives 300 ticks.
		cell.timer=(short)(buildTimes[cell.type-5][cell.level+1]*150);
		// pendingLevel stores the target level plus one, because advanceTick sets level to
		// pendingLevel-1 and treats 0 as nothing pending; from level 1 this stores 3 and the cell
		// becomes level 2 when its timer runs out.
		cell.pendingLevel=(byte)(cell.level+1+1);
		if(cell.type==15) {
			Cell neighbour=findNearestCell(cell.gridX, cell.gridY, 0, -1, false);
			if(neighbour!=null) assignJob(neighbour,3,cell.timer);
		} else if(cell.type==10) {
			switch(cell.level) {
				// Type 10 cells gain storage[9] as they level, which raises how many weekly tasks
				// target type 9.
				case 0: cell.storage[9]+=10;
				break;
				case 1: cell.storage[9]+=20;
				break;
			}
		}
		spawnEffectGroup(cell.timer, 8, cell.gridX, cell.gridY, 0, -24, 47,36,0, 6, 0, 2);
		requestPlay(20);
	}

	// pays the build cost and starts building a new job on the cell
	void startJob(Cell cell, int type) {
		if (guardKey2 != Guard.KEYS[2]) return;
		// Only non-foreign cells charge the build cost to the town.
		if(!cell.isForeign) for(int v=0; v<14; v++) townCell.storage[v]-=buildCosts[type-5][0][v];
		cell.type=(byte)type;
		cell.level=0;
		// pendingLevel 1 makes the cell level 0 once the build timer expires.
		cell.pendingLevel=1;
		for(int r=0; r<3; r++) cell.stats[r]=0;
		cell.rate=0;
		// && binds tighter than ||: a cell starts producing if its job has a flag and enough
		// workers are free, or if it is type 10 or foreign; otherwise production is -1 (stopped).
		if(jobFlags[cell.type][1]>-1 && workersUsed+workerNeeds[cell.type-5][cell.level]<=workerLimit || cell.type==10 || cell.isForeign) cell.production=0;
		else cell.production=-1;
		cell.timer=(short)(buildTimes[cell.type-5][cell.level]*150);
		for(int v=0; v<14; v++) cell.storage[v]=0;
		attachAnimator(cell);
		if(type==15) {
			Cell neighbour=findNearestCell(cell.gridX, cell.gridY, 0, -1, false);
			if(neighbour!=null) assignJob(neighbour,3,cell.timer);
		}
		spawnEffectGroup(cell.timer, 8, cell.gridX, cell.gridY, 0, -24, 47,36,0, 8, 0, 2);
		requestPlay(20);
	}

	// drops the cell one level, or clears it when it is at the lowest level
	void retreatJob(Cell cell, boolean showEffect) {
		if (guardKey0 != Guard.KEYS[0]) return;
		requestPlay(20);
		if(cell.level==0) {
			// Losing a level-0 type 12 cell ends the game with endReason 1.
			if(cell.type==12) {
				endReason=1;
				startLevel(31);
				return;
			}
			cell.timer=(short)(jobDurations[0]*150);
			cell.type=0;
			cell.level=0;
			cell.pendingLevel=0;
			for(int r=0; r<3; r++) {
				cell.stats[r]=0;
				cell.maxStats[r]=0;
			}
			for(int v=0; v<14; v++) cell.storage[v]=0;
			cell.rate=0;
			cell.accumulated=0;
			cell.rateOffset=0;
			cell.production=0;
			if(cell.unit!=null) {
				cell.unit.dispose(true);
				cell.unit=null;
			}
			if(cell.secondUnit !=null) {
				cell.secondUnit.dispose(true);
				cell.secondUnit=null;
			}
			if(pendingTasks!=null) {
				for(int ct=0; ct<pendingTasks.size(); ct++) {
					Task task=(Task)pendingTasks.elementAt(ct);
					if(task.target==cell) {
						task.dispose(true);
						pendingTasks.removeElementAt(ct);
						// Steps back so the element moved into this slot is not skipped.
						ct--;
					}
				}
			}
		} else {
			cell.timer=(short)(downgradeTimes[cell.type-5][cell.level]*150);
			cell.level--;
			// Storage index 9 is clamped only for type 9 cells, and all other indices only for
			// cells of other types.
			for(int v=0; v<14; v++) if(v!=9 && cell.type!=9 && cell.storage[v]>storageLimits[cell.type-5][v][cell.level]) cell.storage[v]=storageLimits[cell.type-5][v][cell.level];
			else if(v==9 && cell.type==9 && cell.storage[v]>storageLimits[cell.type-5][v][cell.level]) cell.storage[v]=storageLimits[cell.type-5][v][cell.level];
			if(cell.production==-1) cell.rate=0;
			else cell.rate=20;
			// Books the earnings at the old rate up to now, then moves rateOffset to the current
			// point in the upkeep period so later sums count only from here.
			cell.accumulated+=cell.rate*(1050-cell.rateOffset-cell.upkeepTimer)*100/1050;
			cell.rateOffset=(short)(1050-cell.upkeepTimer);
		}
		if(showEffect) spawnEffectGroup(cell.timer, 8, cell.gridX, cell.gridY, 0, -24, 47,36,0, 6, 0, 2);
	}

	void updateDayPhase() {
		if (guardKey1 != Guard.KEYS[1]) return;
		// phaseDirection turns at 60 and at 20, so phaseValue swings between those bounds.
		if(phaseDirection==1 && phaseValue>=60) phaseDirection=0;
		else if(phaseDirection==0 && phaseValue<=20) phaseDirection=1;
	}

	// picks a random good (1-3) or bad (4-7) event and builds its message
	private void runRandomEvent() {
		if (guardKey2 != Guard.KEYS[2]) return;
		int harmful=randomBetween(0,100)>50?1:0;
		Cell target=null;
		eventMessage=null;
		eventCell=null;
		int kind;
		if(harmful!=0) kind=randomBetween(4,7);
		else kind=randomBetween(1,3);
		switch(kind) {
			case 1:
			case 4: {
				target=null;
				byte resource=(byte)randomBetween(0,13);
				int amount;
				int textId;
				if(harmful!=0) {
					amount=50;
					// Losses are capped by what the town holds, gains by the room left below
					// storageLimits[7] at the town's level.
					amount=amount<townCell.storage[resource]?amount:townCell.storage[resource];
					textId=47;
				} else {
					amount=50;
					amount=amount<storageLimits[7][resource][townCell.level]-townCell.storage[resource]?amount:storageLimits[7][resource][townCell.level]-townCell.storage[resource];
					textId=41;
				}
				if(amount>0) {
					amount=randomBetween(1,amount)*(harmful!=0?-1:1);
					townCell.storage[resource]+=amount;
					eventMessage=getString(textId)+"\n"+getString(132)+"\n"+getString(resourceNameIds[resource])+" "+amount;
				} else {
					// kind 0 with a null message makes the event silent.
					kind=0;
					eventMessage=null;
				}
			}
			break;
			case 2:
				target=pickRandomCell(1,-1);
				if(target!=null) {
					completeJob(target);
					eventMessage=getString(48) +"\n"+getString(jobNameIds[target.type]);
				} else {
					kind=0;
					eventMessage=null;
				}
			break;
			case 3:
				target=pickRandomCellOfType(worseTileTypes);
				if(target!=null) {
					byte newType=(byte)(target.type),oldType=newType;
					newType=betterTileTypes[randomBetween(0,betterTileTypes.length-1)];
					assignJob(target,newType,(short)(jobDurations[newType]*150));
					eventMessage=getString(42)+"\n"+getString(jobNameIds[oldType])+" -> "+getString(jobNameIds[newType]);
				} else {
					kind=0;
					eventMessage=null;
				}
			break;
			case 5:
				target=pickRandomCell(2,-1);
				if(target!=null) {
					if(target.level==0) {
						byte type=target.type;
						eventMessage=getString(40)+ "\n"+getString(jobNameIds[type]);
					} else {
						byte type=target.type;
						eventMessage=getString(39)+ "\n"+getString(jobNameIds[type]);
					}
					retreatJob(target, true);
				} else {
					kind=0;
					eventMessage=null;
				}
			break;
			case 6:
				target=pickRandomCellOfType(betterTileTypes);
				if(target!=null) {
					byte newType=(byte)(target.type),oldType=newType;
					newType=worseTileTypes[randomBetween(0,worseTileTypes.length-1)];
					assignJob(target, newType,(short)(jobDurations[newType]*150));
					eventMessage=getString(42)+"\n"+getString(jobNameIds[oldType])+" -> "+getString(jobNameIds[newType]);
				} else {
					kind=0;
					eventMessage=null;
				}
			break;
			case 7:
				target=pickRandomCell(2,0);
				if(target!=null) {
					target.accumulated+=target.rate*(1050-target.rateOffset-target.upkeepTimer)*100/1050;
					target.rate=0;
					target.production=-1;
					target.rateOffset=(short)(1050-target.upkeepTimer);
					eventMessage=getString(46)+"\n"+getString(jobNameIds[ target.type]);
				} else {
					kind=0;
					eventMessage=null;
				}
			break;
		}
		eventCell=target;
		if(eventMessage!=null) {
			// Prefixes the message with the day number counted from 1.
			eventMessage=getString(33)+" "+(day+1)+":\n"+eventMessage;
			if( kind>=1 &&  kind<=3) requestPlay(14);
			else requestPlay(15);
			// Category 0 with text id -1 marks a request whose text is eventMessage.
			queueRequest(0,-1);
			eventPending=true;
		}
	}

	private void clearTrack(Cell cell) {
		if (guardKey7 != Guard.KEYS[7]) return;
		notices[0][0]=8;
		notices[0][1]=750;
		notices[0][2]=day;
		notices[0][7]=44;
		noticeCells[0]=cell;
	}

	public void setPendingRequest(int category, int value) {
		if (guardKey7 != Guard.KEYS[7]) return;
		notices[1][0]=9;
		notices[1][1]=750;
		notices[1][2]=day;
		notices[1][3]=(byte)category;
		notices[1][4]=value;
		notices[1][7]=45;
		noticeCells[1]=townCell;
	}

	// finds the current era from the day and resets the event countdown
	private void updateEraIndex() {
		if (guardKey0 != Guard.KEYS[0]) return;
		era=0;
		while(era<eraStartDays.length-1 && day>=eraStartDays[era]) era++;
		eventTimer=(short)(eventIntervals[era]*150);
	}

	private void tickEvents() {
		if (guardKey7 != Guard.KEYS[7]) return;
		// Notices count down one tick at a time; 750 ticks is five days.
		for(int i=3; --i>=0;) if(notices[i][1]>0) notices[i][1]--;
		if(eventTimer>0) eventTimer--;
		else {
			// The era and event countdown are recomputed whether or not an event fired.
			if(randomBetween(0,100)<eventChances[era] && !this.eventsDisabled) runRandomEvent();
			updateEraIndex();
		}
	}

	public void resetState() {
		if (guardKey5 != Guard.KEYS[5]) return;
		eventTimer=0;
		era=0;
		for(int i=3; --i>=0;) {
			notices[i][0]=0;
			notices[i][1]=0;
		}
		for(int i=8; --i>=0;) noticeCells[i]=null;
	}

	public void advanceTick() {
		if (guardKey1 != Guard.KEYS[1]) return;
		tickCount++;
		// 150 ticks make one day; dailyCount restarts at each day boundary.
		day=tickCount/150;
		if(tickCount%150==0) dailyCount=0;
		if( periodStart==-1 && tickCount>=nextPeriodTick) {
			if(tickCount%(2100)!=0) {
				if(tickCount%(2100)==periodOffset) {
					periodActive=false;
				}
			}
		} else if(periodStart>tickCount || periodStart==-1 || periodActive) {
			if(tickCount-periodStart==periodOffset) {
				periodActive=false;
				periodStart=-1;
				// The next period cannot begin for 2100 ticks, fourteen days.
				nextPeriodTick=tickCount+(2100);
			}
		}
		for(int row=gridHeight; --row>=0;) {
			for(int col=gridWidth; --col>=0;) {
				Cell cell=grid[row][col];
				if(cell.timer==0) {
					// Upkeep runs only for built jobs (type 5 and up), skipping type 10 and marked
					// type 9 cells.
					if(cell.type>=5 && (cell.type!=9 || !cell.isMarked) && cell.type!=10) {
						updateSlot(cell);
						if(cell.type!=5 || cell.production!=2) {
							if(cell.type!=9 || cell.production!=1) {
								triggerAutoAction(cell);
							}
						}
					}
				} else {
					cell.timer--;
					if(cell.timer==0) {
						if(cell.pendingLevel>0) {
							// Level-up applies the new rate only if the upkeep so far is
							// affordable; otherwise the old rate stays.
							cell.level=(byte)(cell.pendingLevel-1);
							if(cell.production==-1) {	// no production selected for the cell
								cell.accumulated=0;
								cell.rate=0;
								cell.rateOffset=0;
							} else if( canAfford(cell)) {
								cell.accumulated+=cell.rate*(1050-cell.rateOffset-cell.upkeepTimer)*100/1050;
								cell.rate=levelProduction[cell.level];
								cell.rateOffset=(short)(1050-cell.upkeepTimer);
							}
							cell.pendingLevel=0;
						}
					}
				}
				// Tasks advance every tick, even while the cell's timer runs.
				for(int ct=cell.tasks.size(); --ct>=0;) ((Task)cell.tasks.elementAt(ct)).tick();
			}
		}
	}

	// counts down the cell's upkeep period and charges the upkeep when it ends
	public void updateSlot(Cell cell) {
		if (guardKey6 != Guard.KEYS[6]) return;
		// Foreign cells pay no upkeep.
		if(cell.isForeign) return;
		if(cell.upkeepTimer>0) cell.upkeepTimer--;
		else {
			// Adds the rate earned over the ticks of this 1050-tick period not yet counted; rate
			// 20, rateOffset 0 and upkeepTimer 525 give 20*525*100/1050 = 1000.
			cell.accumulated+=cell.rate*(1050-cell.rateOffset-cell.upkeepTimer)*100/1050;
			if(canAfford(cell)) payCost(cell);
			else {
				// The upkeep is charged even when it is not affordable, so the town pays what it
				// has (clamped at zero) before the cell's production stops.
				payCost(cell);
				clearTrack(cell);
				cell.rate=0;
				cell.production=-1;
			}
			// 1050 ticks is seven days per upkeep period.
			cell.upkeepTimer=1050;
			cell.accumulated=0;
			cell.rateOffset=0;
		}
	}

	// checks if the town can pay the upkeep for a cell
	public boolean canAfford(Cell cell) {
		// A guard mismatch reports the cost as not affordable.
		if (guardKey3 != Guard.KEYS[3]) return false;
		for(int v=14; --v>=0; ) {
			// Cost per unit times accumulated, divided by 2000 and rounded half up; cost 3 with
			// accumulated 2000 gives (6000+1000)/2000 = 3.
			int amount=(upkeepCosts[cell.type-5][cell.level][v]*cell.accumulated+1000)/2000;
			if(townCell.storage[v]<amount) return false;
		}
		byte group=upkeepCosts[cell.type-5][cell.level][14];
		if(group>=0) {
			int amount=(upkeepCosts[cell.type-5][cell.level][15]*cell.accumulated+1000)/2000;
			int total=0;
			for(int ct=0; ct<resourceGroups[group].length; ct++) total+=townCell.storage[resourceGroups[group][ct]];
			if( total < amount ) return false;
		}
		return true;
	}

	// deducts the cell's upkeep from the town's storage
	public void payCost(Cell cell) {
		if (guardKey7 != Guard.KEYS[7]) return;
		for(int v=14; --v>=0; ) {
			int amount=(upkeepCosts[cell.type-5][cell.level][v]*cell.accumulated+1000)/2000;
			townCell.storage[v]-=amount;
			if(townCell.storage[v]<0) townCell.storage[v]=0;
		}
		byte group=upkeepCosts[cell.type-5][cell.level][14];
		if(group>=0) {
			int amount=(upkeepCosts[cell.type-5][cell.level][15]*cell.accumulated+1000)/2000;
			// Takes one unit at a time from a random resource of the group; the total check ends
			// the loop once the whole group is empty, so it cannot spin forever.
			while(amount>0) {//randomly pay for upkeep from the group's resources
				int pick=randomBetween(0, resourceGroups[group].length-1);
				if(townCell.storage[resourceGroups[group][pick]]>0) {
					townCell.storage[resourceGroups[group][pick]]--;
					amount--;
				}
				int total=0;
				for(int ct=0; ct<resourceGroups[group].length; ct++) total+=townCell.storage[resourceGroups[group][ct]];
				if(total==0) amount=0;
			}
		}
	}

	public void triggerAutoAction(Cell cell) {
		if (guardKey4 != Guard.KEYS[4]) return;
		if(cell.production==-1) return;
		if(cell.isForeign) return;
		// The row is level*3+production, so each level has three production options; column 14
		// holds the resource index, or -1 for none.
		if(actionTable[cell.type-5][cell.level*3+cell.production][14]==-1) return; //no auto action defined
		// Type 9 cells pause while that resource is at its storage limit.
		if( (cell.type==9 && cell.storage[actionTable[cell.type-5][cell.level*3+cell.production][14]] == storageLimits[cell.type-5][actionTable[cell.type-5][cell.level*3+cell.production][14]][cell.level] ) ) return;
		switch(cell.type) {
			case 5: case 6: case 7: case 8: case 9: case 14:
				if(cell.actionTimer>0) cell.actionTimer--;
				else {
					if(hasEnoughResources(cell)) {
						healUnit(cell);
						payCost2(cell);
						cell.actionTimer=(short)(actionIntervals[cell.type-5][cell.production]*150);
					}
				}
			break;
			case 15:
				if(cell.unit!=null) {
					if(cell.unit.state==1) {
						if(hasEnoughResources(cell)) {
							// Type 15 only acts when its unit is in state 1 and start() succeeds,
							// but the timer is reset either way.
							if(cell.unit.start()) healUnit(cell);
							cell.actionTimer=(short)(actionIntervals[cell.type-5][cell.production]*150);
						}
					}
				}
			break;
		}
	}
}
