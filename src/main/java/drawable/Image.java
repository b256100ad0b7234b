/*
 * Holds a named image reference with tiling, scale, width and index settings; loadTexture fetches
 * the SpriteImage by name.
 */
package drawable;

import engine.SpriteImage;

public final class Image {

	public boolean tiled;
	public float scale;
	public String name;
	public int index,width;

	/**
	 * The int argument goes into index, and tiled keeps its default false.
	 */
	public Image(String imageId, int tiled) {
		this.name = imageId;
		this.index = tiled;
    }
    
	public Image(String name, boolean tiled, float scale, int width) {
		this.name = name;
		this.tiled = tiled;
		this.width =width;
		this.scale =scale;
	}
	
	public SpriteImage loadTexture() {
		return SpriteImage.acquire(name);
    }
	
	@Override
	public String toString() {
		return "Image "+name+" : "+index;
	}
}
