/*
 * Base for request subscribers that turn a raw HTTP body into a typed result. onNext passes the
 * ResponseBody to parseResponse, which parses the JSON into Resp using the subclass's type
 * argument as the data type and routes by code. Code 0 goes to onSuccess, codes 700, 3 and 701
 * open a login dialog, and any other code goes to onFailure. Exceptions reach onError, which
 * chooses a message by exception type and also ends in onFailure, where an error toast is shown on
 * the bound view.
 */
package com.lantenex.jxycdriver.endpoints;

import android.os.Bundle;

import cn.kt.baselib.activity.BaseActivity;
import cn.kt.baselib.net.RequestHelper;
import cn.kt.baselib.fragment.BaseFragment;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;
import com.lantenex.jxycdriver.application.MApplication;
import com.lantenex.jxycdriver.models.Resp;
import com.lantenex.jxycdriver.ui.user.dialogs.LoadingDialog;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

/**
 * Subscribes to Object values, which onNext casts to ResponseBody; T only types the parsed data
 * field.
 */
public abstract class ResponseSubscriber<T> extends ViewSubscriber<Object> {

    private Gson gson;
    private Type entityType;


    public ResponseSubscriber(RequestHelper view) {

        super(view);
        gson = new Gson();

        // Works only for a subclass that declares T, e.g. new ResponseSubscriber<User>(view){...};
        // a raw subclass throws here.
        entityType = resolveEntityType(getClass());
    }

    @Override
    public void onError(Throwable e) {

        super.onError(e);
        String message = ErrorMessages.requestError;
        // -1 marks a failure that carries no server code; only an ApiException supplies a real
        // code.
        int code = -1;
        if (e instanceof JsonSyntaxException) {
            message = ErrorMessages.parseError;
        } else if (e instanceof ConnectException) {
            message = ErrorMessages.networkError;
        } else if (e instanceof SocketTimeoutException) {
            message = ErrorMessages.networkError;
        } else if (e instanceof HttpException) {
            message = ErrorMessages.serverError;
        } else if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            code = apiException.getCode();
            message = apiException.getMsg();
        }
        onFailure(code, message);
    }

    @Override
    public void onNext(Object obj) {
        parseResponse((ResponseBody) obj);
    }

    public abstract void onSuccess(T data ,String message);

    /**
     * 解析响应结果
     */
    public void parseResponse(ResponseBody response) {

        // Calls ViewSubscriber.onNext first, so the view's onRequestFinish runs before any result
        // callback.
        super.onNext(response);
        if(response == null) {
            onError(new ApiException(-1, ErrorMessages.requestError));
        }else {
            try {
                // Builds Resp<entityType> so Gson fills data with the declared type rather than
                // generic maps.
                TypeToken<?> jsonType = TypeToken.getParameterized(
                        new TypeToken<Resp>() {}.getType(), entityType);

                Resp resp = gson.fromJson(response.charStream(), jsonType.getType());
                if (resp.getCode() == 0) {//无错误
                    // Unchecked cast; it is correct only while entityType matches T.
                    onSuccess((T) resp.getData(),resp.getMsg());
                } else {
                    // These codes open LoadingDialog instead of calling onFailure, so no toast is
                    // shown.
                    if (resp.getCode() == 700 || resp.getCode() == 3 || resp.getCode() == 701) {
                        // The application-wide flag stops a later response with one of these codes
                        // from showing another dialog while the first is marked as showing.
                        if (!MApplication.instance.isLoginDialogShowing()) {
                            MApplication.instance.setLoginDialogShowing(true);
                            LoadingDialog loadingDialog = new LoadingDialog();
                            // Only code 701 passes the server message to the dialog, under the key
                            // "msg".
                            if (resp.getCode() == 701) {
                                Bundle bundle = new Bundle();
                                bundle.putString("msg", resp.getMsg());
                                loadingDialog.setArguments(bundle);
                            }
                            // Showing the dialog needs a fragment manager from the view, taken
                            // from a BaseActivity or a BaseFragment.
                            if (isViewAlive()) {
                                if (viewRef.get() instanceof BaseActivity) {
                                    loadingDialog.show(((BaseActivity) viewRef.get()).getSupportFragmentManager(), "lod");
                                } else if (viewRef.get() instanceof BaseFragment) {
                                    loadingDialog.show(((BaseFragment) viewRef.get()).getChildFragmentManager(), "lod");
                                }
                            }
                        }

                    } else {
                        onFailure(resp.getCode(), resp.getMsg());
                    }
                }
            } catch (JsonSyntaxException e) {
                // onError maps JsonSyntaxException to the parse message; JsonIOException falls
                // through to the default request message.
                onError(e);
            } catch (JsonIOException e) {
                onError(e);
            }
        }



    }

    public void onFailure(int errorCode, String message) {

        // Nothing is shown when shouldShowError is false or the view has been collected.
        if (shouldShowError() && viewRef != null && viewRef.get() != null) {
            viewRef.get().errorToast(message);
        }
    }

    /**
     * Subclasses return false to suppress error toasts; onFailure is still called.
     */
    protected boolean shouldShowError() {

        return true;
    }

    private static Type resolveEntityType(Class<?> clazz) {

        Type superclass = clazz.getGenericSuperclass();
        if (superclass instanceof Class) {
            // A plain Class superclass means no type argument was given, so there is no data type
            // to parse into.
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType parameterized = (ParameterizedType) superclass;
        // Reads the first type argument of the object's immediate superclass, so in deeper
        // hierarchies the data type must come first there.
        return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
    }

}
