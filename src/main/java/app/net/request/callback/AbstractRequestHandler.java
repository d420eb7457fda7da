/*
 * Serves remote request calls as an IRemoteQualityService binder stub, in three ways. openChannel
 * wraps the request in a RequestSession, pairs it with a ResponseHolder that receives the replies,
 * starts execution through buildResponse and returns the holder. fetchResponse goes through
 * openChannel and then reads the holder's stream into one NetworkResponse2 on the calling thread.
 * subscribeQuality runs the request with the caller's IRemoteService as the reply target. The
 * public mode field, async unless changed, is passed to every RequestSession built here, so it
 * must be set before calls arrive.
 */
package app.net.request.callback;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import anet.channel.bytes.ByteArray;
import anet.channel.bytes.ByteArrayProvider;
import anet.channel.util.ALog;
import anet.channel.util.ErrorConstant;
import anet.channel.util.StringUtils;

import java.io.ByteArrayOutputStream;

import app.ipc.RequestSession;
import app.ipc.ResponseHandler;
import app.net.quality.parcel.IRemoteQualityService;
import app.net.quality.parcel.IRemoteService;
import app.net.quality.parcel.IRequestHandle;
import app.net.quality.parcel.NetworkRequest2;
import app.net.quality.parcel.NetworkResponse2;
import app.net.quality.parcel.RemoteQualityChannel;
import app.net.quality.parcel.ResponseStream;
import app.remote.service.stream.FutureResultWrapper;
import app.remote.service.stream.ReplyDispatcher;
import app.remote.service.stream.ResponseHolder;
import net.rentarex.init.NetworkInit;
import common.util.strings.StringDecoder;

public abstract class AbstractRequestHandler extends IRemoteQualityService.Stub {
	private final static String LOG_TAG = StringDecoder.decode("");

	public static final int MODE_SYNC = 0;
	public static final int MODE_ASYNC = 1;

	public int mode = MODE_ASYNC;

	public AbstractRequestHandler(Context context){
		// Runs before any request can be handled by this instance.
		NetworkInit.start(context);
	}

	private RemoteQualityChannel buildResponse(RequestSession requestSession, IRemoteService responseHandler) throws RemoteException {
		// The ResponseHandler wraps the given callback for the session, and execute() starts the
		// request right away.
		RequestExecutor executor = new RequestExecutor(requestSession, new ResponseHandler(responseHandler, requestSession));
		return new FutureResultWrapper(executor.execute());
	}
	
	
	/**
	 * Errors are turned into status codes on the returned response and never thrown to the caller.
	 */
	private NetworkResponse2 readSyncResponse(NetworkRequest2 networkRequest2){
        NetworkResponse2 response = new NetworkResponse2();

		try {
			// The cast holds because openChannel always returns a ResponseHolder.
			ResponseHolder holder = (ResponseHolder) openChannel(networkRequest2);
			ResponseStream stream = holder.getListener();

			if(stream != null){
				int expectedBodyLength = stream.length();
				// Uses the announced length as the starting capacity when it is positive, so a
				// length of 0 or -1 starts at 1024 bytes and the stream grows as needed.
				ByteArrayOutputStream bos = new ByteArrayOutputStream((expectedBodyLength > 0) ? expectedBodyLength : 1024);
				ByteArray _array = ByteArrayProvider.Holder.INSTANCE.obtain(2048);

				int readBytes;
				// Copies each chunk until read returns -1.
				while((readBytes = stream.read(_array.getBuffer())) != -1){
					bos.write(_array.getBuffer(), 0, readBytes);
				}
				response.setData(bos.toByteArray());
			}


			int code = holder.getCode();
			// A negative code drops any body read and skips the headers, but the status and source
			// are still set.
			if(code < 0){
				response.setData(null);
			}else {
				response.setHeaders(holder.getHeaders());
			}
			response.setStatusCode(code);
            response.setSource(holder.getSource());

		} catch (RemoteException e){
            // The message is the status text, a separator and the exception message, and it is
            // only set when that message is not empty.
            response.setStatusCode(ErrorConstant.ERROR_REMOTE_CALL_FAIL);
            String errMsg = e.getMessage();
            if (!TextUtils.isEmpty(errMsg)) {
                response.setMessage(StringUtils.concatString(
                		response.getStatusText(), StringDecoder.decode(""), errMsg));
            }
        }catch (Exception e) {
            // Any other failure, a failed cast included, gets ERROR_GET_PROCESS_NULL and no
            // message.
            response.setStatusCode(ErrorConstant.ERROR_GET_PROCESS_NULL);
        }
		return response;
	}

	@Override
	public IRequestHandle openChannel(NetworkRequest2 networkRequest2) throws RemoteException {
		try{
			// The third argument is true here and false in subscribeQuality.
			RequestSession request = new RequestSession(networkRequest2, mode, true);

			ResponseHolder listenerHolder = new ResponseHolder(request);

			listenerHolder.setFuture(buildResponse(request, new ReplyDispatcher(listenerHolder, null, null)));

			return listenerHolder;
		}catch (Exception e){
			// Logged with the request seq and rethrown as a RemoteException, keeping only the
			// message.
			ALog.e(LOG_TAG, StringDecoder.decode(""), networkRequest2.seq, e);
			throw new RemoteException(e.getMessage());
		}
	}

	@Override
	public NetworkResponse2 fetchResponse(NetworkRequest2 networkRequest2) throws RemoteException {
		return readSyncResponse(networkRequest2);

	}

	@Override
	public RemoteQualityChannel subscribeQuality(NetworkRequest2 networkRequest2, IRemoteService remoteService) throws RemoteException{
		try {
            RequestSession requestSession = new RequestSession(networkRequest2, mode, false);
            return buildResponse(requestSession, remoteService);
        } catch(Exception e) {
			ALog.e(LOG_TAG, StringDecoder.decode(""), networkRequest2.seq, e);
            throw new RemoteException(e.getMessage());
		}
	}
}
