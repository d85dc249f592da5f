/*
 * Models a 4x4 sliding puzzle as a flat list of tile numbers and keeps the painter's Tile views in
 * step with it. Each index is row*width+col, 0 marks the hole, and tile n belongs at index n-1.
 * Moves shift the hole inside mTileState and mEmptyIndex, and randomize scrambles the board until
 * a heuristic score is high enough. Solution steps and random moves play one animation at a time,
 * each finished animation calling continueAfterAnimate for the next. The solver runs a best-first
 * search over TileStateNode chains and borrows mTileState and mEmptyIndex as scratch space, so
 * startTreeSearch saves and restores them around it.
 */
package nl.prirarel.slidingpuzzle;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Random;

public class NPuzzleView extends NPuzzleViewPainter {

    /**
     * Last direction chosen by randomizeAnim (0 left, 1 right, 2 up, 3 down for the hole), or -1
     * at the start of a run, so the next random move never undoes it.
     */
    private int mPrevMove;
	/**
	 * Random moves still to play after the current animation.
	 */
	private int mRandomAnimTimes;
	private SlidingPuzzleActivity mPuzzleActivity;
	private NodeComparator mNodeComparator = new NodeComparator();
	/**
	 * Index of the 0 entry in mTileState; every move method reads and updates it, so it must match
	 * the list before any move.
	 */
	private int mEmptyIndex;
	private TileState mTileState; 
	/**
	 * Solution states still to animate, front first; null while random moves are playing.
	 */
	private ArrayList<TileState> mHistory;
	private TileStateNode mSolveNode;

    /**
     * Sums each numbered tile's row and column distance from its goal index, skipping the hole, so
     * 0 means solved; on 4x4, tile 5 (goal index 4, row 1 col 0) at index 0 adds 1 + 0.
     */
    private int manhattanDistance(TileState state) {
    	int result = 0;
    	for(int index=0; index < mBoardSizeY*mBoardSizeX; index++) {
    		int tileNum = state.get(index) - 1;
    		if(tileNum != -1) {
    			result += Math.abs((index/mBoardSizeX) - (tileNum/mBoardSizeX));
    			result += Math.abs((index%mBoardSizeX) - (tileNum%mBoardSizeX));
    		}
    	}
    	return result;
    }
    	
    /**
     * Uses the activity set by setPuzzleActivity to start or stop the finish animation after each
     * completed move, so that must be set before any move lands.
     */
    @Override
	protected void checkFinished() {
    	if(manhattanDistance(mTileState) == 0) {
    		mPuzzleActivity.startFinishedAnimation();
    	} else {
    		mPuzzleActivity.stopFinishedAnimation();
    	}
    }

    /**
     * For each numbered tile sitting in its goal row, adds 2 for every other tile in that row
     * whose goal is also that row but whose order is reversed; otherwise adds its row distance;
     * columns are scored the same way. A reversed pair is seen from both of its tiles, so it adds
     * 4 in all. The result is 0 only on the solved board.
     */
    private int linearConflict(TileState state) {
    	int result = 0;
    	for(int index=0; index < mBoardSizeY*mBoardSizeX; index++) {
    		
    		/* Zero (empty) tile is always at goal - no linear conflict */
    		int tileNum = state.get(index) - 1;
    		if(tileNum != -1) {

    			int row = tileNum/mBoardSizeX;
    			int col = tileNum%mBoardSizeX;
    			int currentrow = index/mBoardSizeX;
    			int currentcol = index%mBoardSizeX;

    			if(currentrow == row) {
    				for(int c=0; c < mBoardSizeX; c++) {
    					// In this branch row equals currentrow, so this scans the tile's own row.
    					int neighborNum = state.get((row*mBoardSizeX) + c) - 1;
    					if(neighborNum != -1 && neighborNum != tileNum) {
    						if(row == neighborNum/mBoardSizeX) {
    							int nc = neighborNum%mBoardSizeX;
    							// The neighbour lies on one side of this tile now, but its goal
    							// column lies on the other side of this tile's goal column.
    							if((c < currentcol && nc > col) || (c > currentcol && nc < col)) {
    								result+=2;
    							}
    						}
    					}
    				}
    			} else {
    				result += Math.abs(currentrow-row);
    			}
    			
    			if(currentcol == col) {
    				for(int r=0; r < mBoardSizeY; r++) {
    					int neighborNum = state.get(col + (r*mBoardSizeX)) - 1;
    					if(neighborNum != -1 && neighborNum != tileNum) {
    						if(currentcol == neighborNum%mBoardSizeX) {
    							int nr = neighborNum/mBoardSizeX;
    							if((r < currentrow && nr > row) || (r > currentrow && nr < row)) {
    								result+=2;
    							}
    						}
    					}
    				}
    			} else {
    				result += Math.abs(currentcol-col);
    			}
    		}
    	}
    	return result;
    }
    
	/**
	 * Tries each of the four hole moves on a copy of the node's board, dropping any result equal
	 * to a board on the path from the root; the node's own board is not in that list. It
	 * overwrites mTileState and mEmptyIndex while working and leaves them set to the node's board.
	 */
	private ArrayList<TileStateNode> expandState(TileStateNode stateNode) {
		ArrayList<TileStateNode> successors = new ArrayList<TileStateNode>();
		ArrayList<TileState> history = new ArrayList<TileState>();
		
		/* For duplicated states list */
		TileStateNode historyNode = stateNode;
		while(historyNode.mParent != null) {
			historyNode = historyNode.mParent;
			// ArrayList.contains compares the lists element by element, so equal boards match even
			// when they are different objects.
			history.add(0,historyNode.mState);
		}
		
		/* 0 = left, 1 = right, 2 = up, 3 = down */
		for(int action=0; action < 4; action++) {
			// A fresh copy per action, because a successful move changes the list in place and
			// that list becomes the successor's board.
			mTileState = new TileState(stateNode.mState);
			mEmptyIndex = mTileState.indexOf(0);
			if(moveEmpty(action)) {
				if(!history.contains(mTileState)) {
					// Path cost here is parent + 1, but TreeSearch replaces it with the heuristic
					// right away.
					successors.add(new TileStateNode(mTileState,stateNode,action,stateNode.mPathcost+1,stateNode.mDepth+1));
				}
			}
		}
		mTileState = stateNode.mState;
		mEmptyIndex = mTileState.indexOf(0);
		return successors;
	}

	/* Animates soon */
	private void showHistory(TileStateNode bestnode) {
		// Walks parents back from the goal node, so the root's board, the current one, is left
		// out; only the first solve request shows the move count.
		mHistory = new ArrayList<TileState>();
		while(bestnode.mParent != null) {
			mHistory.add(0,bestnode.mState);
			bestnode = bestnode.mParent;
		}
		if(!SlidingPuzzleActivity.mSolving) {
			Context myContext = getContext();
			Toast.makeText(myContext,myContext.getString(R.string.movestosolve)+" "+mHistory.size(),
					Toast.LENGTH_SHORT).show();
			SlidingPuzzleActivity.mSolving = true;
		}
		if(mHistory.size() > 0) {
			showHistoryAnimated(mHistory);
		}
	}
	
	public void showHistoryAnimated(ArrayList<TileState> history) {
		if(mHistory != null) {
			if(mHistory.size() > 0) {
				// The hole's position in the next state marks the tile that must slide; its number
				// on the current board picks the Tile view, since mTiles is ordered by tile
				// number.
				TileState newState = mHistory.remove(0);
				int newEmpty = newState.indexOf(0);
				int movedTileNum = mTileState.get(newEmpty);
				mSelectedTile = mTiles.get(movedTileNum-1);
				startAnimation(new TileMoveAnimation(this));
			}
		}
	}
	
	/**
	 * Called after each tile animation; a non-null solution list takes the next solution step,
	 * otherwise the random-move counter decides whether another random move follows.
	 */
	public void continueAfterAnimate() {
		if(mHistory != null) {
			showHistoryAnimated(mHistory);
		} else {
			if(mRandomAnimTimes > 0) {
				mRandomAnimTimes--;
				randomizeAnim();
			}
		}
	}
	
	/* Search for a solution */
	TileStateNode TreeSearch(TileStateNode nodeinitstate,int testCost) {
		/* Start state is goal state? */
		if(manhattanDistance(nodeinitstate.mState) == 0) {
			// The start board is already solved, so the root itself is returned and showHistory
			// finds no moves.
			return nodeinitstate;
		} else {
			ArrayList<TileStateNode> successors;
			// Nodes come out lowest by score plus 0.4 times depth. The goal test runs when a node
			// is generated, so the first successor scoring 0 is returned at once. A polled node
			// whose score has reached testCost starts a new search from its board, with a limit 10
			// above that score. Null comes back only if the fringe empties.
			PriorityQueue<TileStateNode> fringe = new PriorityQueue<TileStateNode>(10000,mNodeComparator);
			fringe.add(nodeinitstate);
			while(fringe.size() != 0) {
				TileStateNode node = fringe.poll();
				/* Best first search */
				if(node.mPathcost < testCost) {
					successors = expandState(node);
					for(TileStateNode s: successors) {
						int heurCost = linearConflict(s.mState);
						if(heurCost == 0) {
							return s;
						} else {
							// From here on mPathcost holds the heuristic score, not the number of
							// moves, and the comparator orders by it.
							s.mPathcost = heurCost;
						}
					}
					fringe.addAll(successors);
				} else {
					/* Cost limit reached - restart from this node with a higher limit */
					fringe.clear();
					// The fresh root has score 0 and depth 0, so it is always expanded and the
					// depth term restarts from that board.
					TileStateNode restartNode = new TileStateNode(node.mState,null,-1,0,0);
					TileStateNode solvenode = TreeSearch(restartNode, node.mPathcost+10);
					// Linking the new root to the old node's parent after the recursion lets the
					// path walk-back in showHistory go through every restart, with the new
					// root in the old node's place.
					restartNode.mParent = node.mParent;
					return solvenode;
				}
			}
			return null;
		}
	}

	/* Interface function */
	void startTreeSearch() {
		// The search leaves mTileState pointing at some node's board, so a copy of the current
		// board is put back afterwards; the first search uses a score limit of 80.
		TileState startState = new TileState(mTileState);
		TileStateNode node = new TileStateNode(mTileState,null,-1,0,0);
		mSolveNode = TreeSearch(node, 80);
		mTileState = startState;
		mEmptyIndex = mTileState.indexOf(0);
		if(mSolveNode != null)
			showHistory(mSolveNode);
	}

    /* Constructors */
    public NPuzzleView(Context context) {
        super(context);
        // The base constructor has already set the board size and built the tiles, so the solved
        // layout can be filled in and then scrambled.
        startUpCreateState();
        startUpRandom();
    }
    public NPuzzleView(Context context,AttributeSet attrs) {
    	super(context,attrs);
        startUpCreateState();
        startUpRandom();
    }
    
    /* Interface function */
    public void startUpRandom() {
        randomize(30);
    }
    
    /* Helper */
    public void startUpCreateState() {
        mTileState = new TileState();
        
        // Fills numbers 1 to N-1 in order and puts the hole last; on 4x4 tileNum ends at 16, so
        // mEmptyIndex becomes 15.
        int tileNum = 1;
        for(int y=0;y < (mBoardSizeY*mBoardSizeX)-1; y++) {
        	mTileState.add(tileNum++);
        }
        mTileState.add(0);
        mEmptyIndex = tileNum-1;
    }
    
    /* Interface function - set parameter to minimum linearconflict (higher is more cpu time searching) */
	public void randomize(int conflictLevel) {
		mEmptyIndex = mTileState.indexOf(0);
		
		Random r = new Random();
		// A move that would leave the board returns false and changes nothing, so the loop just
		// draws again; scrambling only by legal hole moves keeps the board solvable.
		while(linearConflict(mTileState) < conflictLevel) {
			moveEmpty(r.nextInt(4));
		}
		updateTilesFromState();
	}
    
	/* Activity */
	public void startRandomizeAnim(int times) {
		// A run starts only when no solution steps are queued, no earlier run is active and
		// nothing is animating. The counter is decremented before the first move, so times moves
		// play in all, the rest from continueAfterAnimate; for 3 the counter goes 2, 1, 0.
		boolean hasHistory;
		if(mHistory != null && mHistory.size() > 0) {
			hasHistory = true;
		} else {
			hasHistory = false;
		}
		if(!hasHistory && mRandomAnimTimes <= 0 && !isAnimating()) {
			mPrevMove = -1;
			mRandomAnimTimes = times;
			if(mRandomAnimTimes > 0) {
				mRandomAnimTimes--;
				randomizeAnim();
			}
		}
	}
	
	/* Helper */
	private void randomizeAnim() {
		mEmptyIndex = mTileState.indexOf(0);
		
		Random r = new Random();
		int movedTileNum = -1;
		// Keeps drawing directions until one has a tile on that side of the hole and does not
		// reverse mPrevMove; opposite pairs are 0/1 and 2/3.
		while(movedTileNum < 0) {
			/* 0 = left, 1 = right, 2 = up, 3 = down */
			int move = r.nextInt(4);
			switch(move) {
				case 0:
					if(!((mEmptyIndex%mBoardSizeX) == 0) && mPrevMove != 1) {
						movedTileNum = mTileState.get(mEmptyIndex-1);
					}
					break;
				case 1:
					if(!((mEmptyIndex%mBoardSizeX) == mBoardSizeX-1) && mPrevMove != 0) {
						movedTileNum = mTileState.get(mEmptyIndex+1);
					}
					break;
				case 2:
					if(!((mEmptyIndex/mBoardSizeX) == 0) && mPrevMove != 3) {
						movedTileNum = mTileState.get(mEmptyIndex-mBoardSizeX);
					}
					break;
				
				default:
					if(!((mEmptyIndex/mBoardSizeX) == mBoardSizeX-1) && mPrevMove != 2) {
						movedTileNum = mTileState.get(mEmptyIndex+mBoardSizeX);
					}
					break;
			}
			if(movedTileNum > 0) {
				mPrevMove = move;
				mSelectedTile = mTiles.get(movedTileNum-1);
				// Clearing the solution list sends the next continueAfterAnimate down the
				// random-move branch.
				mHistory = null;
				TileMoveAnimation anim = new TileMoveAnimation(this);
				anim.setDuration(100);
				startAnimation(anim);
			}
		}
		updateTilesFromState();
	}

	/* Helper */
	private boolean moveEmpty(int direction) {
		// A direction moves the hole, so left means the tile left of the hole slides right into
		// it. Any code other than 0 to 2 counts as down, and each move returns false and changes
		// nothing at the board's edge.
		boolean result;
		switch(direction) {
		/* 0 = left, 1 = right, 2 = up, 3 = down */
			case 0:
				result = moveLeft();
				break;
			case 1:
				result = moveRight();
				break;
			case 2:
				result = moveUp();
				break;
			default:
				result = moveDown();
		}
		
		return result;
	}
	
	/* Helper */
	private boolean moveLeft() {
		boolean moved;
		// A hole in column 0 has nothing to its left.
		if(!((mEmptyIndex%mBoardSizeX) == 0)) {
			mTileState.set(mEmptyIndex,mTileState.get(mEmptyIndex-1));
			mEmptyIndex--;
			mTileState.set(mEmptyIndex,0);
			moved = true;
		} else {
			moved = false;
		}
		return moved;
	}
	
	/* Helper */
	private boolean moveRight() {
		boolean moved;
		if(!((mEmptyIndex%mBoardSizeX) == mBoardSizeX-1)) {
			mTileState.set(mEmptyIndex,mTileState.get(mEmptyIndex+1));
			mEmptyIndex++;
			mTileState.set(mEmptyIndex,0);
			moved = true;
		} else {
			moved = false;
		}
		return moved;
	}
	
	/* Helper */
	private boolean moveUp() {
		boolean moved;
		// A hole in row 0 has nothing above it.
		if(!((mEmptyIndex/mBoardSizeX) == 0)) {
			mTileState.set(mEmptyIndex,mTileState.get(mEmptyIndex-mBoardSizeX));
			mEmptyIndex-=mBoardSizeX;
			mTileState.set(mEmptyIndex,0);
			moved = true;
		} else {
			moved = false;
		}
		return moved;
	}

	/* Helper */
	private boolean moveDown() {
		boolean moved;
		if(!((mEmptyIndex/mBoardSizeX) == mBoardSizeX-1)) {
			mTileState.set(mEmptyIndex,mTileState.get(mEmptyIndex+mBoardSizeX));
			mEmptyIndex+=mBoardSizeX;
			mTileState.set(mEmptyIndex,0);
			moved = true;
		} else {
			moved = false;
		}
		return moved;
	}

	/* Helper - update UI */
	private void updateTilesFromState() {
		// Places each Tile view at the grid cell of its index and records the hole's cell for the
		// painter's touch logic, then requests a redraw, which postInvalidate allows from any
		// thread.
		int count = 0;
		Tile tile;
		for(Integer tileNum: mTileState) { 
			if(tileNum != 0) {
				tile = mTiles.get(tileNum-1);
				tile.resetMove();
				tile.setPosition(count%mBoardSizeX, count/mBoardSizeX);
			} else {
				mEmptyXPos = count%mBoardSizeX;
				mEmptyYPos = count/mBoardSizeX;
			}
			count++;
		}
		postInvalidate();
	}
	
	/* Called when the selected tile is moved into the empty spot */
    @Override
	protected void swapEmptySelected() {
    	if(mSelectedTile != null) {
    		int posX = mSelectedTile.getPosX();
    		int posY = mSelectedTile.getPosY();
        	// Writes the swap into mTileState before the base class moves the view, because the
        	// base then calls checkFinished, which scores mTileState.
        	int selectedIndex = (posY*mBoardSizeX)+posX;
        	int selectedNum = mTileState.get(selectedIndex);
    		mEmptyIndex = (mEmptyYPos*mBoardSizeX)+mEmptyXPos;
    		mTileState.set(mEmptyIndex, selectedNum);
    		mTileState.set(selectedIndex, 0);
    	}
    	
    	super.swapEmptySelected();
    }
    
    public int[] getTileStateArray() {
    	int i=0;
    	// Copies the board to a plain int array in index order; setTileStateArray reads the same
    	// format back and also resets the hole index and Tile views.
    	int[] intArray = new int[mTileState.size()];
    	for(Integer tilenum: mTileState) {
    		intArray[i++] = tilenum;
    	}
    	return intArray;
    }
    
    public void setTileStateArray(int[] tileState) {
    	mTileState = new TileState();
    	for(Integer tilenum: tileState) {
    		mTileState.add(tilenum);
    	}
    	mEmptyIndex = mTileState.indexOf(0);
    	updateTilesFromState();
    }

    /* Set pointer to UI */
    void setPuzzleActivity(SlidingPuzzleActivity activity) {
    	mPuzzleActivity = activity;
    }
    
    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w,h,oldw,oldh);
	}

    public void clearHistory() {
    	// Empties the list rather than dropping it, so a later continueAfterAnimate finds nothing
    	// to play and starts no random move either.
    	SlidingPuzzleActivity.mSolving = false;
    	clearAnimation();
    	if(mHistory != null) {
    		mHistory.clear();
    	}
    }

    /* ArrayList subclasses */
	public class TileState extends ArrayList<Integer> {
		private static final long serialVersionUID = -3590899271769192496L;
		/**
		 * Board list type; its equality is the element-wise ArrayList equality that expandState
		 * relies on.
		 */
		public TileState(ArrayList<Integer> tileState) {
			super(tileState);
		}
		public TileState() {
			super();
		}
	}
	
	/* Object used to save data in nodes during search */
	public class TileStateNode {
		/**
		 * Holds the board, a parent link for walking back the solution, the hole direction that
		 * produced it (-1 for roots), its score and its moves from its root.
		 */
		public TileState mState;
		public TileStateNode mParent;
		public int mAction;
		public int mPathcost;
		public int mDepth;
		public TileStateNode(TileState anInitialState,TileStateNode parent,int action,int pathCost,int depth) {
			mState = anInitialState;
			mParent = parent;
			mAction = action;
			mPathcost = pathCost;
			mDepth = depth;
		}
	}

	/* Priority Queue comparator */
	public class NodeComparator implements Comparator<TileStateNode> {
		@Override
		public int compare(TileStateNode x, TileStateNode y) {
	        // Orders nodes by score plus 0.4 times depth, truncated; score 10 at depth 7 gives 10
	        // + 2 = 12, and equal totals compare as 0.
	        return (x.mPathcost+ ((int)(0.40*x.mDepth))) < (y.mPathcost+ ((int)(0.40*y.mDepth))) ? -1 : (x.mPathcost+ ((int)(0.40*x.mDepth))) > (y.mPathcost+ ((int)(0.40*y.mDepth))) ? 1 : 0;
	    }
	}
}
