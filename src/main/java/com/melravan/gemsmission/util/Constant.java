/*
 * Shared compile-time values for an 8 by 8 board: cell and jewel sizes, screen offsets, step
 * states, draw-layer indexes, special jewel codes, tag strings, star score thresholds and energy
 * kinds.
 */
package com.melravan.gemsmission.util;

// 常用变量的整合
public interface Constant {
	int COLUMNS = 8; // 横向数
	int ROWS = 8; // 纵向数
	int BLOCK_SIZE = 54; // 滑板区域方块大小
	/**
	 * Four pixels smaller than BLOCK_SIZE, so a jewel centred in its 54-pixel block leaves a
	 * 2-pixel margin on each side.
	 */
	int JEWEL_SIZE = 50;
	int LEVELS = 114; // 关卡数
	
	int JEWEL_NUM = 6;
	
	// 当前步,各个界面的State状态标记
	int STATE_READY = 1;
	int STATE_CHECK = 2;
	int STATE_TOUCH = 3;
	int STATE_SWAP = 4;
	int STATE_FALL = 5;
	int STATE_BUBBLE = 6;
	int STATE_CHECKSWAP = 7;
	int STATE_SWAPBACK = 8;
	int STATE_TEST = 9;
	int STATE_REARRANGE = 10;
	int STATE_LEVELCOMPLETE = 11;
	int STATE_WINLEVEL = 12;
	int STATE_GROUP = 13;
	int STATE_RESET = 14;
	int STATE_LOSECLEARSCREEN = 15;
	int STATE_LOSELEVEL = 16;
	
	// 绘制层
	int LAYER_BACKGROUND = 0;
	/**
	 * Shares index 0 with LAYER_BACKGROUND, so LAYER_COUNT of 4 covers the indexes 0 to 3.
	 */
	int LAYER_BLOCK = 0;
	int LAYER_JEWEL = 1;
	int LAYER_MARK = 2;
	int LAYER_TOP = 3;
	int LAYER_COUNT = 4;
	
	// 锁标记,冰标记最低数：1，3
	int MARK_LOCK_MIN = 1; 
	int MARK_ICE_MIN = 3; 
	
	int offsetX = 24; // 绘制区域基于屏幕的偏差
	int offsetBottom = 526;
	
	// Jewel取值分布
	int COIN_JEWEL = 7;
	int HAMMER_JEWEL = 8;
	int BOMB_JEWEL = 9;
	int STONE_JEWEL = 10;
	int CLOCK_JEWEL = 11;
	int BLOCKSTABLE_JEWEL = 12;
	int ELEMENT_JEWEL = 13;
	
	String TAG_NULL = "null";
	String TAG_WALL = "wall";
	String TAG_ENTITY = "entity";
	String TAG_LEVEL = "level";
	String TAG_BOMB = "bomb";
	String TAG_STONE = "stone";
	String TAG_HAMMER = "hammer";
	String TAG_CLOCK = "clock";
	String TAG_TIME = "time";
	String TAG_ICE = "ice";
	String TAG_LOCK = "lock";
	String TAG_DIAMOND = "diamond";
	String TAG_ELEMENT = "element";
	
	// 星级分数设置
	int STAR_TWO_SCORE = 20000;
	/**
	 * The thresholds rise in order: a score of 25000 reaches STAR_TWO_SCORE but not
	 * STAR_THREE_SCORE.
	 */
	int STAR_THREE_SCORE = 29500;
	
	// energy
	int ENERGY_NONE = 0;
	int ENERGY_HAMMER = 1;
	int ENERGY_BOMB = 2;
}
