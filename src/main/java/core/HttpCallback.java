/*
 * Receives an HTTP request's bytes on success, progress updates, or failure.
 */
package core;

public interface HttpCallback 
{
        public void onSuccess(byte[] bytes);
        
        public void onProgress(int speed, int percent);
        
        public void onFail();
}
