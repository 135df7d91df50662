/*
 * An animated jewel sprite that carries its board state: a type that picks the shown tile, an
 * in-use flag, its row and column, a movement state and an owed-energy flag. Apart from setType,
 * the setters only store values and leave the display untouched.
 */
package com.melravan.gemsmission.util;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * 宝石形象类
 * */
public class JewelSprite extends AnimatedSprite {
	private int type;
	private boolean inUse;
	
	private int row; // 行
	private int column; // 列
	
	/**
	 * Stays 0 until setJewelState is called, and 0 is neither JEWEL_NORMAL nor JEWEL_MOVING.
	 */
	private int jewelState;
	public static int JEWEL_NORMAL = 1;
	public static int JEWEL_MOVING = 2;
	
	private boolean oweEnergy; // 是否充能

	public JewelSprite(float pX, float pY, float pWidth, float pHeight,
			TiledTextureRegion pTiledTextureRegion,
			VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pWidth, pHeight, pTiledTextureRegion, pVertexBufferObjectManager);
	}
	
	// 设置宝石类型
	public void setType(int type) {
		this.type = type;
		// Types are one-based while tiles are zero-based: type 3 shows tile 2, and type 0 would
		// request tile -1.
		setCurrentTileIndex(this.type - 1);
	}
	
	public int getType() {
		return type;
	}
	
	// 设置是否使用
	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}
	
	public boolean isInUse() {
		return inUse;
	}
	
	// 行
	public void setRow(int row) {
		this.row = row;
	}
	
	public int getRow() {
		return row;
	}
	
	// 列
	public void setColumn(int column) {
		this.column = column;
	}
	
	public int getColumn() {
		return column;
	}
	
	// 行列
	public void setRowColumn(int row, int column) {
		// Has the same effect as calling setRow and then setColumn.
		this.row = row;
		this.column = column;
	}
	
	// 设置宝石精灵状态
	public void setJewelState(int jewelState) {
		this.jewelState = jewelState;
	}
	
	public int getJewelState() {
		return jewelState;
	}
	
	// 设置是否欠能量
	public void setOweEnergy(boolean oweEnergy) {
		this.oweEnergy = oweEnergy;
	}
	
	public boolean isOweEnergy() {
		return oweEnergy;
	}
}
