/*
 * Callbacks the platform layer calls on the game: drawing and logic updates per frame, key,
 * pointer and gravity input, visibility changes, frame rate, editor hooks and teardown.
 */
package adapter;

/**
 * 项目对平台的抽象接口
 */
public interface Manager {
	void paintFrame(AdaGL adaGL);
	void destroyEGL(AdaGL adaGL); // 释放AdaGL相关资源
	void updateFrame(); // 更新逻辑
	void keyPressed(int keyCode);
	void keyReleased(int keyCode);
	void pointerPressed(int id, float x, float y);
	void pointerDragged(int id, float x, float y);
	void pointerReleased(int id, float x, float y);
	void gravityChanged(float x, float y, float z);

	void showNotify();
	void hideNotify();
	int getFramePerSecond(); // 游戏运行帧率
	boolean requirePaint(); // 指定是否需要绘制（用于处理只更新逻辑的帧，false直接跳过则不会被绘制）
	void editorResourceChanged(String[] segs);
	void editorDrawFrame(String[] segs);
	void destroy();
}
