import java.util.Random;

/**
 * Static settings shared by the canvas and the logic.
 */
public final class GameConfig 
{
	public static boolean soundEnabled = true;
	static int screenWidth;
	static int screenHeight;
	static float scaledWidth;
	static float scaledHeight;
	public static Random random = new Random();

	/**
	 * Other state values used here are 4, 7, 11 and 16.
	 */
	public static int gameState;
	//0: 초기 로딩
	//1: 메인메뉴 화면
	//3: 게임 플레이 화면
	//8: 게임 사망 화면
	//9: 링크 메뉴 (스토어, 페이스북, 구글+)

}
