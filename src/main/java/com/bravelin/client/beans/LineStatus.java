package com.bravelin.client.beans;

/**
 * Line states are int codes 1 to 4, whereas OrderStatus codes are strings.
 */
public interface LineStatus {
	// 正在查询
	int QUERY = 1;
	
	// 线上不售
	int ONLINE_SALE_OFF = 2;
	
	// 售卖中
	int ON_SALE = 3;
	
	// 已售卖完毕
	int SOLD_OUT = 4;
}
