/*
 * Drives one camera through the camera2 API, showing its frames in a TextureView and feeding the
 * same frames into an H.264 encoder whose output bytes go to a registered callback. startCamera
 * lists the devices and builds a CameraService per usable id; the surface listener or
 * change/restart then opens the chosen one on a background handler thread. Once the device opens,
 * the service builds a preview session whose repeating request targets both the preview surface
 * and the encoder's input surface. The static encoder surface, view size and codecRunning flag are
 * shared between setup, the session and the encoder callback, so setUpMediaCodec must run before a
 * session is created.
 */
package com.solvolor.babymonitor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class UserCamera
{
    public static final String TAG = "UserCamera";

    private final Context		mContext;
    /**
     * Indexed by numeric camera id, so slot 0 and slot 1 hold the services for ids "0" and "1";
     * rebuilt by every startCamera call.
     */
    CameraService[] 			myCameras = null ;
    /**
     * Output sizes the selected camera offers for SurfaceTexture targets, used by adaptivePreview
     * to pick a preview size.
     */
    private Size[] 				imageDimension;
    public static Surface		surface;

    private TextureView	mImageView;
    private static SurfaceTexture texture;
    /**
     * Input surface of the current encoder, or null when no encoder could be created; the preview
     * session adds it as a second target only when it is set.
     */
    private static Surface		mEncoderSurface;
    /**
     * One permit guards opening and closing: openCamera takes it, and the device callbacks or
     * close give it back.
     */
    private Semaphore 			mCameraOpenCloseLock = new Semaphore(1);
    /**
     * Starts as the texture's pixel size and is then replaced by the matched output size in view
     * orientation, so width and height may be swapped relative to the camera's listed sizes.
     */
    private static Size 		cameraViewSize;
    private CameraManager 		mCameraManager = null;
    private HandlerThread 		mBackgroundThread;
    private String[] 			cameraList;
    /**
     * Index into cameraList and myCameras of the camera currently in use; forced to 0 when only
     * one camera exists.
     */
    private int	cameraRun    	= 0;
    private int flashState 		= 0;
    /**
     * Set true once a preview session is running or a start sequence finishes, and reported by
     * isRun.
     */
    public boolean init 		= false;
    private int mOrientation 	= 0;
    private Handler 			mBackgroundHandler = null;
    private MediaCodec codecVideo 	= null;

    /**
     * Gates the encoder callback: output buffers are only copied and forwarded while it is true.
     */
    private static boolean		codecRunning = false;
    private CallBackUserCamera 	callBackUserCamera;
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    interface CallBackUserCamera
    {
        /**
         * Receives each encoded chunk as a fresh array, its byte count, and the MediaCodec buffer
         * flags unchanged.
         */
        void OnVideoDataAvailable(byte[] frame, int frameSize,int flag);
        /**
         * Called with true after the repeating preview request starts, or false if starting it
         * failed.
         */
        void OnCameraReady(boolean s);
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    UserCamera(@NonNull Context context)
    {
        // Leaves the preview view and the background thread unset.
        this.mContext	= context;
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    UserCamera(@NonNull Context context,TextureView preview)
    {
        this.mContext	= context;
        mImageView	= preview;
        startBackgroundThread();
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    void registerCallBack(CallBackUserCamera callback)
    {
        callBackUserCamera = callback;
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    private void stopVideoCodec()
    {
        // Cleared before the codec is torn down so callbacks arriving meanwhile stop forwarding
        // data.
        codecRunning = false;
        if(codecVideo != null)
        {
            // Flush, stop, reset and release in that order, then drop the reference so a later
            // setUpMediaCodec starts from null.
            codecVideo.flush();
            codecVideo.stop();
            codecVideo.reset();
            codecVideo.release();
            codecVideo = null;
        }
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    private final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener()
    {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
        {
            // Records the texture size so change, restart and setOrientation can size the preview
            // later; the camera is opened here only if it was not opened already.
            cameraViewSize = new Size(width,height);
            adaptivePreview(mImageView,cameraViewSize,mOrientation);
            transformImage(mImageView, cameraViewSize.getWidth() ,cameraViewSize.getHeight(),mOrientation);
            if((myCameras[cameraRun] != null) && !myCameras[cameraRun].isOpen())
                myCameras[cameraRun].openCamera();
        }
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
        {
        }
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface){
            // Returning false leaves releasing the SurfaceTexture to the code rather than the
            // view.
            return false;
        }
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface){}
    };
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    public void change(int newCamera)
    {
        // Switches cameras: closes the other slot's camera, replaces the encoder, rebuilds the
        // camera list and opens the new one. If the texture size is still unknown, opening waits
        // for onSurfaceTextureAvailable.
        flashState = 0;
        init = false;

        if(cameraList != null)
        {
            // With two cameras, asking for 0 closes slot 1 and any other value closes slot 0; this
            // has to happen before startCamera replaces the myCameras array.
            if(cameraList.length > 1)
            {
                if(newCamera == 0)
                {
                    if(myCameras[1] != null)
                        myCameras[1].close();
                }
                else
                if(myCameras[0] != null)
                    myCameras[0].close();
            }

            stopVideoCodec();
        }

        setUpMediaCodec();
        startCamera(newCamera);
        if(cameraViewSize != null)
        {
            adaptivePreview(mImageView, cameraViewSize, mOrientation);
            transformImage(mImageView, cameraViewSize.getWidth(), cameraViewSize.getHeight(), mOrientation);

            if ((myCameras[cameraRun] != null) && !myCameras[cameraRun].isOpen()) {
                // Restarted so the device and session callbacks run on a fresh looper.
                startBackgroundThread();
                myCameras[cameraRun].openCamera();
            }
        }
        init = true;
        codecRunning = true;
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    public void stop()
    {
        // Closes whichever cameras are open and tears down the encoder; the background thread
        // keeps running until release.
        init = false;
        flashState = 0;

        if(myCameras[0] != null)
            if(myCameras[0].isOpen())
                myCameras[0].close();

        if(myCameras.length > 1 && myCameras[1] != null)
            if(myCameras[1].isOpen())
                myCameras[1].close();

        stopVideoCodec();
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    public void restart()
    {
        // Same start sequence as change, but for the camera already in cameraRun and without
        // closing anything first.
        setUpMediaCodec();
        startCamera(cameraRun);
        if(cameraViewSize != null)
        {
            adaptivePreview(mImageView, cameraViewSize, mOrientation);
            transformImage(mImageView, cameraViewSize.getWidth(), cameraViewSize.getHeight(), mOrientation);

            if((myCameras[cameraRun] != null) && !myCameras[cameraRun].isOpen())
            {
                startBackgroundThread();
                myCameras[cameraRun].openCamera();
            }
        }
        init = true;
        codecRunning = true;
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    private void startBackgroundThread()
    {
        // Any previous thread is quit and joined first, so at most one background thread exists at
        // a time.
        stopBackgroundThread();
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    private void stopBackgroundThread()
    {
        if(mBackgroundThread != null)
        {
            // quitSafely lets messages already queued run before the looper ends; join waits for
            // that, and the fields are only cleared if the join completes.
            mBackgroundThread.quitSafely();
            try
            {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
                Log.d(TAG, "quit");
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    public void startCamera(int cameraID)
    {
        // Allows every operation on the calling thread's StrictMode policy.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mContext.checkSelfPermission(android.Manifest.permission.CAMERA);
        // Setting the listener here means the camera opens as soon as the texture becomes
        // available.
        mImageView.setSurfaceTextureListener(textureListener);
        mCameraManager = (CameraManager) mContext.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
        Log.d(TAG, "mCameraManager = " + mCameraManager);
        try {
            cameraList = mCameraManager.getCameraIdList();
            // With a single camera any requested id maps to 0; otherwise cameraID is used as the
            // index unchecked.
            if(cameraList.length == 1) cameraRun = 0;
            else cameraRun = cameraID;

            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(cameraList[cameraRun]);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            imageDimension = map.getOutputSizes(SurfaceTexture.class);

            // The array has one slot per listed id, but services are only created for ids 0 and 1:
            // the loop breaks at the first id above 1, and each service is stored at its numeric
            // id.
            myCameras = new CameraService[mCameraManager.getCameraIdList().length];
            for (String _cameraID : mCameraManager.getCameraIdList())
            {
                if(Integer.parseInt(_cameraID) > 1) break;
                Log.i(TAG, "cameraID: " + _cameraID);
                int id = Integer.parseInt(_cameraID);

                myCameras[id] = new CameraService(mCameraManager, _cameraID);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    public void flash(int onOff)
    {
        // Only camera slot 0 is handled; calls while another camera runs change nothing.
        if(cameraRun !=0) return;
        if(myCameras[0] != null && myCameras[0].mPreviewBuilder != null)
        {
            if(onOff == 1)
            {
                // Value 1 selects torch mode and anything else turns the flash off; flashState
                // mirrors the choice.
                myCameras[0].mPreviewBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                flashState = 1;
            }
            else
            {
                myCameras[0].mPreviewBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                flashState = 0;
            }
            myCameras[0].mPreviewBuilder.build();
            try
            {
                // The new mode only takes effect once the repeating request is reissued on the
                // running session.
                if(myCameras[0].mSession!=null && myCameras[0].mPreviewBuilder!=null && mBackgroundHandler!=null)
                    myCameras[0].mSession.setRepeatingRequest(myCameras[0].mPreviewBuilder.build(),null,mBackgroundHandler);
            }
            catch (CameraAccessException | IllegalStateException e)
            {
                e.fillInStackTrace();
            }
        }
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    public int getFlash()
    {
        return flashState;
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    public boolean isRun()
    {
        return init;
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    public void release()
    {
        // Stops only the background thread; cameras and encoder are left to stop().
        stopBackgroundThread();
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    private class VideoEncoderCallback extends MediaCodec.Callback
    {
        @Override
        public void onInputBufferAvailable(@NonNull MediaCodec codec, int index){}

        @Override
        public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {

            // While codecRunning is false the buffer is neither copied nor released.
            if(codecRunning)
            {
                ByteBuffer buf = codec.getOutputBuffer(index);
                // Copies exactly info.size bytes from the buffer's position into a new array,
                // releasing the buffer before the callback so the codec can reuse it.
                byte[] bytes = new byte[info.size];
                buf.get(bytes);
                codec.releaseOutputBuffer(index, false);
                callBackUserCamera.OnVideoDataAvailable(bytes, info.size, info.flags);
            }

        }
        @Override
        public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e){}

        @Override
        public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format){}

    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    private void setUpMediaCodec()
    {
        try
        {
            // Encoder for MIMETYPE_VIDEO_AVC, the H.264 type.
            codecVideo = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        }
        catch (Exception e)
        {
            // no encoder: the camera shows its preview without one
            e.printStackTrace();
            mEncoderSurface = null;
            return;
        }
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, MainActivity.WIDTH, MainActivity.HEIGHT);
        // Surface color format means frames arrive through the input surface rather than through
        // queued input buffers, so onInputBufferAvailable has nothing to do.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, MainActivity.VIDEO_BITRATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, MainActivity.FPS);
        // Requests a key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,1);
        // Order required by MediaCodec: configure, then createInputSurface, then setCallback for
        // asynchronous mode, all before start.
        codecVideo.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoderSurface = codecVideo.createInputSurface();
        codecVideo.setCallback(new VideoEncoderCallback());
        codecRunning = true;
        codecVideo.start();
    }
    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------
    public void setOrientation(int orientation)
    {
        // The transform is only applied once both the texture size and the camera manager are
        // known; before that the value is just stored for later use.
        mOrientation = orientation;
        if((cameraViewSize != null) && (mCameraManager != null))
        {
            adaptivePreview(mImageView, cameraViewSize,orientation);
            transformImage(mImageView, cameraViewSize.getWidth() ,cameraViewSize.getHeight(),mOrientation);
        }
    }
    //------------------------------------------------------------------------------
    //------------------------------------------------------------------------------
    private void transformImage(TextureView tView, int screenWidth, int screenHeight, int orientation)
    {
        if(tView != null)
        {
            try {
                final Matrix matrix = new Matrix();
                RectF viewRect = new RectF(0f, 0f, screenWidth, screenHeight);
                // Width and height of the view are swapped here, so the buffer rectangle has the
                // shape the content takes after a quarter turn.
                RectF bufferRect = new RectF(0f, 0f, tView.getHeight(), tView.getWidth());
                float centerX = viewRect.centerX();
                float centerY = viewRect.centerY();

                // Only ROTATION_90 and ROTATION_270 get a transform; for the other two the matrix
                // stays identity, which resets any earlier rotation.
                if (Surface.ROTATION_90 == orientation || Surface.ROTATION_270 == orientation) {
                    bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                    matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);

                    matrix.postScale(1.0F, 1.0F, centerX, centerY);
                    // Surface.ROTATION_90 is 1 and ROTATION_270 is 3, giving (1-2)*90 = -90
                    // degrees and (3-2)*90 = +90 degrees about the view centre.
                    matrix.postRotate((orientation - 2) * 90, centerX, centerY);
                }

                // setTransform is posted to the main looper because this method is also reached
                // from non-UI threads.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        tView.setTransform(matrix);
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------
    public void adaptivePreview(TextureView textureView, Size viewSize, int orientation)
    {
        // Fallback size used when no output size matches the view.
        Size newSize = new Size(720, 1280);
        try
        {
            // Reloads the output sizes for the camera now in cameraRun, since the camera may have
            // changed since startCamera.
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(cameraList[cameraRun]);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            imageDimension = map.getOutputSizes(SurfaceTexture.class);
        }
        catch (Exception e)
        {
            e.fillInStackTrace();
        }

        // In ROTATION_0 or ROTATION_180, a size whose height equals the view width is turned
        // upright: with a view 1080 wide, an output size of 1920x1080 matches and becomes
        // 1080x1920. In the other orientations a size whose width equals the view height is kept
        // as listed. The first match wins and also replaces cameraViewSize.
        if((orientation == Surface.ROTATION_0) || (orientation == Surface.ROTATION_180))
        {
            for (Size size : imageDimension)
            {
                if(size.getHeight() == viewSize.getWidth())
                {
                    newSize = new Size(size.getHeight(), size.getWidth());
                    cameraViewSize = newSize;
                    break;
                }
            }
        }
        else
        {
            for (Size size : imageDimension)
            {
                if(size.getWidth() == viewSize.getHeight())
                {
                    newSize = new Size(size.getWidth(), size.getHeight());
                    cameraViewSize = newSize;
                    break;
                }
            }
        }

        Handler handler = new Handler(Looper.getMainLooper());
        final Size nSize = newSize;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                resizePreview(textureView,nSize);
            }
        });
    }
    //--------------------------------------------------------------------------------------------
    //--------------------------------------------------------------------------------------------
    private void resizePreview(TextureView textureView,Size newSize)
    {
        // Assumes the view's layout params are RelativeLayout ones; must run on the main thread,
        // which adaptivePreview ensures by posting.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textureView.getLayoutParams();
        layoutParams.height 	= newSize.getHeight();
        layoutParams.width 	= newSize.getWidth();
        textureView.setLayoutParams(layoutParams);
    }
    //------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------
    public class CameraService
    {
        /**
         * Non-null from onOpened until a disconnect or error clears it, and it is what isOpen
         * reports.
         */
        private CameraDevice mCameraDevice = null;
        private CaptureRequest.Builder mPreviewBuilder;
        private CameraCaptureSession mSession;
        private final String mCameraID;

        private final CameraDevice.StateCallback mCameraCallback = new CameraDevice.StateCallback()
        {
            @Override
            public void onOpened(CameraDevice camera) {
                // The open has finished, so the lock taken in openCamera is given back before the
                // session is built.
                mCameraOpenCloseLock.release();
                mCameraDevice = camera;
                startCameraPreviewSession();
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                // the lock is still held only while opening
                if (mCameraDevice == null) mCameraOpenCloseLock.release();
                camera.close();
                mCameraDevice = null;

            }

            @Override
            public void onError(CameraDevice camera, int error) {
                // Releases the lock only while an open is still pending, matching onDisconnected.
                if (mCameraDevice == null) mCameraOpenCloseLock.release();
                camera.close();
                mCameraDevice = null;
            }
        };

        public CameraService(CameraManager cameraManager, String cameraID) {
            // Replaces the outer class's shared mCameraManager field.
            mCameraManager = cameraManager;
            mCameraID = cameraID;
        }

        private void startCameraPreviewSession() {
            try {

                // wait for the preview surface texture to become available
                try {
                    // Waits 200 ms, then checks for the texture up to 30 times with 50 ms sleeps
                    // between, about 1.7 s in all.
                    Thread.sleep(200);
                    int count = 0;
                    while (count != 30) {
                        count++;
                        texture = mImageView.getSurfaceTexture();
                        if (texture != null) break;
                        Thread.sleep(50);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Width and height are swapped back to the camera's own orientation: a
                // cameraViewSize of 1080x1920 gives a 1920x1080 buffer, the output size it was
                // matched from.
                texture.setDefaultBufferSize(cameraViewSize.getHeight(), cameraViewSize.getWidth());
                surface = new Surface(texture);
                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                // Pins auto-exposure to a fixed MainActivity.FPS range so the encoder receives a
                // steady frame rate.
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<Integer>(MainActivity.FPS, MainActivity.FPS));
                mPreviewBuilder.addTarget(surface);
                // With the encoder surface as a second target, each preview frame is encoded as
                // well; every target must also be one of the session's outputs.
                if (mEncoderSurface != null) mPreviewBuilder.addTarget(mEncoderSurface);

                mCameraDevice.createCaptureSession(mEncoderSurface == null ? Arrays.asList(surface) : Arrays.asList(surface, mEncoderSurface),
                        new CameraCaptureSession.StateCallback() {

                            @Override
                            public void onClosed(@NonNull CameraCaptureSession session) {
                                super.onClosed(session);
                            }

                            @Override
                            public void onConfigured(CameraCaptureSession session) {
                                // Runs on mBackgroundHandler; the repeating request keeps frames
                                // flowing until the session or device closes.
                                mSession = session;
                                try {
                                    init = true;
                                    mSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
                                    callBackUserCamera.OnCameraReady(true);
                                } catch (CameraAccessException e) {
                                    e.printStackTrace();
                                    callBackUserCamera.OnCameraReady(false);
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession session) {
                            }
                        }, mBackgroundHandler);

            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        public boolean isOpen() {
            return mCameraDevice != null;
        }

        /**
         * Opens on a new thread so that waiting up to 5 s for the lock does not block the caller;
         * the device callbacks then arrive on mBackgroundHandler.
         */
        public void openCamera() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The timeout exception is thrown on that new thread, not returned to the
                        // caller of openCamera.
                        if (!mCameraOpenCloseLock.tryAcquire(5000, TimeUnit.MILLISECONDS)) {
                            throw new RuntimeException("Time out waiting to lock camera opening.");
                        }
                        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            mCameraOpenCloseLock.release();
                            return;
                        }
                        // The lock stays held after this returns; onOpened, onDisconnected or
                        // onError gives it back.
                        mCameraManager.openCamera(mCameraID, mCameraCallback, mBackgroundHandler);
                    } catch (CameraAccessException | IllegalArgumentException | SecurityException e) {
                        // not opening: no callback will release the lock
                        mCameraOpenCloseLock.release();
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        public void close() {
            try {
                // Blocks while an open holds the lock, so a closing device is never one still
                // being opened.
                mCameraOpenCloseLock.acquire();
                Log.d(TAG, "mBackgroundHandler = " + mBackgroundHandler);
                if (null != mCameraDevice) {
                    mCameraDevice.close();
                 }
            }
            catch (InterruptedException e) {
                 e.printStackTrace();
            }
            finally {
                mCameraOpenCloseLock.release();
            }
        }
    }
}
