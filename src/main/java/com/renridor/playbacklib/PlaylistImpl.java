/*
 * Keeps an ordered list of playable items and a current position, and in shuffle modes also a
 * random order of positions, then picks the next or previous item by play mode. Edits that add,
 * replace or remove items, and mode changes, run under editLock and end in shuffle(), which
 * rebuilds the random order with the current item first and resets the shuffle cursor to it.
 * nextPlayable dispatches on the mode to one of six helpers that each return a list index or -1. A
 * non-negative index becomes currentNo and its item is returned, while -1 leaves the position
 * alone and yields null.
 */
package com.renridor.playbacklib;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PlaylistImpl implements IPlaylist {
	/**
	 * 播放列表
	 */
	protected List<IPlayable> playlist = new ArrayList<IPlayable>();
	/**
	 * 编辑锁
	 */
	protected final Object editLock = new Object();
	/**
	 * 播放模式
	 */
	protected PlayShuffle playShuffle;

	/**
	 * 播放列表序号。用于记忆上一次播放的位置。
	 */
	private int currentNo;
	/**
	 * 播放列表序号随机数组。用于记忆上一次随机播放的位置。
	 */
	private int[] shuffleNoArray;
	/**
	 * 当前播放索引。与shuffleNoArray配合使用。
	 */
	private int shuffleNoIndex;

	/**
	 * @param playShuffle
	 *            播放模式
	 */
	public PlaylistImpl(PlayShuffle playShuffle) {
		this.playShuffle = playShuffle;
		this.currentNo = 0;
		// Runs after currentNo is set to 0, so a shuffled order starts with the first item; on an
		// empty list it only sets the order to null.
		shuffle();
	}

	/**
	 * @param playShuffle
	 *            播放模式
	 * @param playlist
	 *            用于初始化列表的播放列表
	 */
	public PlaylistImpl(PlayShuffle playShuffle, List<IPlayable> playlist) {
		this.playShuffle = playShuffle;
		this.currentNo = 0;
		// The given items are added to this instance's own list, so later changes to the caller's
		// list do not alter this one's size or order.
		this.playlist.addAll(playlist);
		shuffle();
	}

	/**
	 * 使用默认播放模式。
	 */
	public PlaylistImpl() {
		this(PlayShuffle.getDefault());
	}

	@Override
	public void append(IPlayable playable) {
		synchronized (editLock) {
			playlist.add(playable);
			shuffle();
		}
	}

	@Override
	public void append(List<IPlayable> appendList) {
		synchronized (editLock) {
			playlist.addAll(appendList);
			shuffle();
		}
	}

	@Override
	public void replace(IPlayable playable) {
		synchronized (editLock) {
			playlist.clear();
			playlist.add(playable);
			// Position resets before shuffle() so the new order starts from the first of the new
			// items.
			currentNo = 0;
			shuffle();
		}
	}

	@Override
	public void replace(List<IPlayable> replaceList) {
		synchronized (editLock) {
			playlist.clear();
			playlist.addAll(replaceList);
			currentNo = 0;
			shuffle();
		}
	}

	@Override
	public void move(int from, int to) {
		if (from == to) {
			return;
		}
		synchronized (editLock) {
			IPlayable playable = playlist.get(from);
			playlist.remove(from);
			playlist.add(to, playable);
			// Example with [A,B,C,D,E] and current D at 3: moving B from 1 to 4 gives [A,C,D,E,B],
			// so D is now at 2 and the branch below lowers currentNo; when from equals currentNo
			// the moved item stays current at its new index.
			if (from == currentNo) {
				currentNo = to;
			} else if (from < currentNo) {
				// 当前播放项在移动项之后
				if (to >= currentNo) {
					--currentNo;
				}
			} else if (from > currentNo) {
				// 当前播放项在移动项之前
				if (to <= currentNo) {
					// Example with current B at 1: moving D from 3 to 0 gives [D,A,B,C,E], so B is
					// now at 2.
					++currentNo;
				}
			}
		}
	}

	@Override
	public void remove(int which) {
		synchronized (editLock) {
			if (which < 0 || which >= playlist.size()) {
				return;
			}
			playlist.remove(which);
			if (which < currentNo) {
				// 当前播放项在移除项之后
				--currentNo;
			}
			// If the removed item was current, currentNo now names the item after it; with size 3,
			// current 2 and remove 2, currentNo 2 is past the new size 2 and falls back to 0.
			if (currentNo < 0 || currentNo >= playlist.size()) {
				// 当前播放项已被删除或超出数组边界。
				currentNo = 0;
			}
			// The shuffle order is rebuilt for the shorter list, as append does for a longer one.
			shuffle();
		}
	}

	@Override
	public List<IPlayable> getPlaylist() {
		synchronized (editLock) {
			// Returns the list object itself, so callers see later edits, and any change they make
			// goes straight into it without the lock.
			return playlist;
		}
	}

	@Override
	public int getCurrentNo() {
		return currentNo;
	}

	@Override
	public boolean setCurrentNo(int position) {
		if (position >= 0 && position < playlist.size()) {
			currentNo = position;
			return true;
		}
		return false;
	}

	@Override
	public int getTotalNo() {
		synchronized (editLock) {
			return playlist.size();
		}
	}

	@Override
	public IPlayable getPlayable(int position) {
		synchronized (editLock) {
			IPlayable ret = null;
			if (position >= 0 && position < playlist.size()) {
				ret = playlist.get(position);
			}
			return ret;
		}
	}

	@Override
	public IPlayable currentPlayable() {
		synchronized (editLock) {
			IPlayable ret = null;
			if (currentNo >= 0 && currentNo < playlist.size()) {
				ret = playlist.get(currentNo);
			}
			return ret;
		}
	}

	@Override
	public IPlayable nextPlayable(boolean isNext, boolean fromUser) {
		IPlayable ret = null;
		// The early return on an empty list keeps the helpers away from a modulo by zero and from
		// the null order shuffle() leaves for an empty list.
		if (playlist.size() == 0) {
			return ret;
		}
		int nextNo = -1;
		switch (playShuffle) {
		case NORMAL:
			nextNo = nextNormal(isNext);
			break;
		case REPEAT_ONE:
			nextNo = nextRepeatOne(isNext, fromUser);
			break;
		case REPEAT_ALL:
			nextNo = nextRepeatAll(isNext);
			break;
		case SHUFFLE:
			nextNo = nextShuffle(isNext);
			break;
		case SHUFFLE_ONE:
			nextNo = nextShuffleOne(isNext, fromUser);
			break;
		case SHUFFLE_ALL:
			nextNo = nextShuffleAll(isNext);
			break;
		default:
			break;
		}
		if (nextNo != -1) {
			currentNo = nextNo;
			ret = currentPlayable();
		}
		return ret;
	}

	/**
	 * 预读下一条可播放项，顺序模式。
	 * 
	 * @param isNext
	 *            true:下一项;false:上一项
	 * @return 下一条可播放项的序号，-1表示没有可播放项
	 */
	private int nextNormal(boolean isNext) {
		int nextNo = -1;
		if (isNext) {
			nextNo = currentNo + 1;
			// Stepping past either end gives -1, so normal mode stops at the last item instead of
			// wrapping.
			if (nextNo >= playlist.size()) {
				nextNo = -1;
			}
		} else {
			nextNo = currentNo - 1;
			if (nextNo < 0) {
				nextNo = -1;
			}
		}
		return nextNo;
	}

	/**
	 * 预读下一条可播放项，列表顺序循环模式。
	 * 
	 * @param isNext
	 *            true:下一项;false:上一项
	 * @return 下一条可播放项的序号，-1表示没有可播放项
	 */
	private int nextRepeatAll(boolean isNext) {
		int nextNo = -1;
		if (isNext) {
			nextNo = currentNo + 1;
		} else {
			nextNo = currentNo - 1;
		}
		// Adding the size before the modulo wraps -1 to the last index: with 5 items, previous
		// from 0 gives (-1+5)%5 = 4, and next from 4 gives 5%5 = 0.
		nextNo = (nextNo + playlist.size()) % playlist.size();
		return nextNo;
	}

	/**
	 * 预读下一条可播放项，单曲连续循环模式。
	 * 
	 * @param isNext
	 *            true:下一项;false:上一项
	 * @param fromUser
	 *            true:用户通过界面操作的切换;false:播放器自动切换
	 * @return 下一条可播放项的序号
	 */
	private int nextRepeatOne(boolean isNext, boolean fromUser) {
		int nextNo = currentNo;
		// Automatic advances and every previous request replay the same item; only a user's next
		// moves on, wrapping from the last item to the first.
		if (isNext && fromUser) {
			nextNo++;
		}
		nextNo = (nextNo + playlist.size()) % playlist.size();
		return nextNo;
	}

	/**
	 * 预读下一条可播放项，随机模式。
	 * 
	 * @param isNext
	 *            true:下一项;false:上一项
	 * @return 下一条可播放项的序号，-1表示没有可播放项
	 */
	private int nextShuffle(boolean isNext) {
		int nextInd;
		if (isNext) {
			nextInd = shuffleNoIndex + 1;
			// Forward past the end returns -1 and leaves the cursor, so shuffle mode stops;
			// backward from slot 0 clamps to 0 and replays the first shuffled item.
			if (nextInd >= playlist.size()) {
				nextInd = -1;
			}
		} else {
			nextInd = shuffleNoIndex - 1;
			if (nextInd < 0) {
				nextInd = 0;
			}
		}
		int nextNo;
		if (nextInd == -1) {
			nextNo = -1;
		} else {
			shuffleNoIndex = nextInd;
			nextNo = shuffleNoArray[shuffleNoIndex];
		}
		return nextNo;
	}

	/**
	 * 预读下一条可播放项，列表随机循环模式。
	 * 
	 * @param isNext
	 *            true:下一项;false:上一项
	 * @return 下一条可播放项的序号
	 */
	private int nextShuffleAll(boolean isNext) {
		if (isNext) {
			shuffleNoIndex++;
		} else {
			shuffleNoIndex--;
		}
		// Same wrap as repeat-all, but applied to the cursor into shuffleNoArray, so the shuffled
		// order repeats without being rebuilt.
		shuffleNoIndex = (shuffleNoIndex + playlist.size()) % playlist.size();
		int nextNo = shuffleNoArray[shuffleNoIndex];
		return nextNo;
	}

	/**
	 * 预读下一条可播放项，单曲随机循环模式。
	 * 
	 * @param isNext
	 *            true:下一项;false:上一项
	 * @param fromUser
	 *            true:用户通过界面操作的切换;false:播放器自动切换
	 * @return 下一条可播放项的序号
	 */
	private int nextShuffleOne(boolean isNext, boolean fromUser) {
		int nextInd = shuffleNoIndex;
		// As in single repeat, only a user's next advances, here one step along the shuffled
		// order.
		if (isNext && fromUser) {
			nextInd++;
		}
		nextInd = (nextInd + playlist.size()) % playlist.size();
		shuffleNoIndex = nextInd;
		int nextNo = shuffleNoArray[shuffleNoIndex];
		return nextNo;
	}

	@Override
	public PlayShuffle getPlayShuffle() {
		return playShuffle;
	}

	@Override
	public void setPlayShuffle(PlayShuffle playShuffle) {
		synchronized (editLock) {
			this.playShuffle = playShuffle;
			// Rebuilds the order for the new mode; for the three non-shuffle modes shuffle() keeps
			// whatever order and cursor it held before.
			shuffle();
		}
	}

	@Override
	public IPlaylist clone() {
		// The copy starts at position 0 with its own new shuffled order, not at this list's
		// current item.
		return new PlaylistImpl(playShuffle, playlist);
	}

	/**
	 * 生成播放随机数组。
	 */
	protected void shuffle() {
		int len = playlist.size();
		if (len == 0) {
			shuffleNoArray = null;
			currentNo = 0;
			return;
		}
		// Only the three shuffle modes build an order; the other modes leave shuffleNoArray and
		// shuffleNoIndex as they were.
		switch (playShuffle) {
		case NORMAL:
		case REPEAT_ALL:
		case REPEAT_ONE:
			break;
		default:
			Random rand = new Random();
			shuffleNoArray = new int[len];
			for (int i = 0; i < len; ++i) {
				shuffleNoArray[i] = i;
			}
			// 确保当前播放项为第一个
			shuffleNoArray[0] = currentNo;
			// Swapping values 0 and currentNo keeps the array a permutation of 0..len-1; with len
			// 4 and currentNo 2 it starts as [2,1,0,3].
			shuffleNoArray[currentNo] = 0;
			for (int i = 1; i < len; ++i) {
				int r = rand.nextInt(len);
				// Slot 0 takes no part in the swaps, so the current item stays first.
				if (r == 0) {
					continue;
				}
				int temp = shuffleNoArray[i];
				shuffleNoArray[i] = shuffleNoArray[r];
				shuffleNoArray[r] = temp;
			}
			// Cursor 0 points at the current item, so the next step in shuffle order leaves it.
			shuffleNoIndex = 0;
			break;
		}
	}
}
