/*
 * Forwards a SurfaceView's surface lifecycle and touch input to native code. The first view
 * created also starts a shared static thread that runs the native mainloop. Each touch event
 * becomes a batch of setTouchPoint calls: an opening marker, one call per pointer, then a closing
 * marker.
 */
package jp.jalretra.altera;

import android.content.Context;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VulkanView extends SurfaceView implements SurfaceHolder.Callback {

    static VKThread _thread;

    public VulkanView(Context context){
        super(context);
        init();
    }

    void init(){
        getHolder().addCallback(this);
        // _thread is static, so only a view that finds it null starts a thread; later views reuse
        // the running one.
        if (_thread == null) {
            _thread = new VKThread();
            _thread.start();
        }
    }

    public void onResume(){
    }

    public void onPause()
    {
    }

    static native void mainloop();
    static native void onSurfaceCreated(Surface surface);
    static native void onSurfaceChanged(int width,int height);
    static native void onSurfaceDestroyed();
    static native void setTouchPoint(int action,int pointerId,float x,float y,int input_time);

    @Override
    public boolean onTouchEvent(MotionEvent event){
        final int action = event.getActionMasked();
        final int pointerCount = event.getPointerCount();
        int i;
        int actionEvent = 0;
        boolean add_pointer_id_flag = false;
        // Event time in milliseconds, narrowed from long to int.
        int now = (int)event.getEventTime();
        // Pointer id -1 opens the batch; the call after the loop, with id -2 and the last
        // actionEvent, closes it.
        setTouchPoint(0,-1,0.0f,0.0f,now);
        for(i = 0; i < pointerCount; ++i) {
            // Action codes sent: 1 down, 2 up, 3 move, 4 cancel. Unlisted actions leave the flag
            // false, so only the two markers are sent, with actionEvent 0.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    add_pointer_id_flag = true;
                    actionEvent = 1;
                    break;
                case MotionEvent.ACTION_UP:
                    add_pointer_id_flag = true;
                    actionEvent = 2;
                    break;
                case MotionEvent.ACTION_MOVE:
                    add_pointer_id_flag = true;
                    actionEvent = 3;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    add_pointer_id_flag = true;
                    actionEvent = 4;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Only the pointer at the action index is reported as going down; the others
                    // that are still touching are reported as moves.
                    if (event.getActionIndex() == i) {
                        add_pointer_id_flag = true;
                        actionEvent = 1;
                    } else {
                        add_pointer_id_flag = true;
                        actionEvent = 3;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (event.getActionIndex() == i) {
                        add_pointer_id_flag = true;
                        actionEvent = 2;
                    } else {
                        add_pointer_id_flag = true;
                        actionEvent = 3;
                    }
                    break;
            }
            if(add_pointer_id_flag) {
                // Passes the pointer's id, which stays with its finger while others lift.
                setTouchPoint(actionEvent,event.getPointerId(i),event.getX(i),event.getY(i),now);
            }
        }
        setTouchPoint(actionEvent,-2,0.0f,0.0f,now);
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Hands the new Surface to native code, which renders into it.
        onSurfaceCreated(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        onSurfaceChanged(width,height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        onSurfaceDestroyed();
    }

    static class VKThread extends Thread {
        @Override
        public void run() {
            setName("VKThread " + getId());
            mainloop();
        }
    }
}
