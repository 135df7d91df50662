package com.ralvator.util;

import com.melravan.gemsmission.R;

// 展示自己开发的其他类型的游戏
public final class MyApp {
	
	// 图片
	public static int[] appId = {R.drawable.buttoncrush,
								 R.drawable.fruitbreak, 
								 R.drawable.fruitcrush, 
								 R.drawable.fruitmania, 
								 R.drawable.jewelmatch2,
								 R.drawable.jewelmatch3, 
								 R.drawable.jewelquest2, 
								 R.drawable.jewelquest3, 
								 R.drawable.jewelquest4, 
								 R.drawable.jewelquest5, 
								 R.drawable.jewelsquest, 
								 R.drawable.traffic,
								 R.drawable.fruitmania2,
								 R.drawable.fruitsplash,
								 R.drawable.cookieyummy,
								 R.drawable.gemsmission2,
								 R.drawable.gemsmission3,
								 R.drawable.fruitmission,
								 R.drawable.petmania
								 };
	
	// 包名 string
	public static String[] intents = {  "com.melravan.buttonscrush",
										"com.melravan.fruitbreak",
										"com.melravan.fruitcrush",
										"com.melravan.fruitmania",
										"com.melravan.jewelmatch2",
										"com.melravan.jewelmatch3",
										"com.melravan.jewelquest2",
										"com.melravan.jewelquest3",
										"com.melravan.jewelquest4",
										"com.melravan.jewelquest5",
										"com.ralvator.jewelsquest",
										"com.melravan.trafficunblock",
										"com.melravan.fruitmania2",
										"com.melravan.fruitsplash",
										"com.melravan.cookieyummy",
										"com.melravan.gemsmission2",
										"com.melravan.gemsmission3",
										"com.melravan.fruitsplash2",
										"com.melravan.petmania",
	};
	
	
	// 名称
	public static String[] appName = {"Buttons Crush",
									   "Fruit Break",
									   "Fruit Crush",
									   "Fruit Mania", 
									   "Jewel Match 2",
									   "Jewel Match 3",
									   "Jewel Quest 2",
									   "Jewel Quest 3",
									   "Jewel Quest 4",
									   "Jewel Quest 5",
									   "Jewels Quest",
									   "Traffic Unblock",
									   "Fruit Mania 2", 
									   "Fruit Splash", 
									   "Cookie Yummy",
									   "Gems Mission2", 
									   "Gems Mission 3", 
									   "Fruit Mission",
									   "Pet Mania"};
	
	// 简短的介绍信息
	public static String[] appInfo = {"Collect all of the coins!", 
									  "Farm puzzle adventure!",
									  "Easy to play,hard to master!",
									  "Collect fruits, Fantastic!", 
									  "Awesome visual effects !", 
									  "Match 3,Disppear the jewels!",
									  "More than 2 million downloads!",
									  "More than 1 million downloads!",
									  "More than 1 million downloads!",
									  "Everyone loves to play this game!",
									  "More than 50w downloads!",
									  "Help the red car get out!",
									  "Fruit Collect in this little farm!",
									  "Wars of fruit and the mud",
									  "New Game about Cookie",
									  "Collect the jewels",
									  "Jewel Match game",
									  "The mission of Fruit",
									  "Collect pets",
	};
	
	
	// 需要推荐游戏的总数
	public static final int APP_NUM = appId.length;
	
	
}
