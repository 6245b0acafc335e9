/*
 * Declares the POST calls used across the app. Every method takes its path at call time through
 * @Url, so one interface serves all endpoints, and the many names differ only in what the caller
 * passes. Each call returns the raw ResponseBody and leaves parsing to the subscriber.
 */
package com.lantenex.jxycdriver.endpoints

import io.reactivex.Flowable
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * 接口服务：path 为相对 baseUrl 的路径，参数以 JSON 提交（RequestBody 或 Map）
 */
interface ApiService {
    /**
     * A relative path resolves against baseUrl, so "ec/driver/index" keeps baseUrl's own path; a
     * full URL replaces baseUrl entirely.
     */
    @POST
    fun request(@Url path: String): Flowable<ResponseBody>

    @POST
    fun request(@Url path: String, @Body body: RequestBody): Flowable<ResponseBody>

    /**
     * The Gson converter serializes Map bodies to a JSON object.
     */
    @POST
    fun request(@Url path: String, @Body params: Map<String, String?>): Flowable<ResponseBody>

    @POST
    fun requestBody(@Url path: String): Flowable<ResponseBody>

    @POST
    fun requestBody(@Url path: String, @Body body: RequestBody): Flowable<ResponseBody>

    @POST
    fun requestMap(@Url path: String, @Body params: Map<String, String?>): Flowable<ResponseBody>

    @POST
    fun requestWithParams(@Url path: String, @Body params: Map<String, String?>): Flowable<ResponseBody>

    @POST
    fun post(@Url path: String, @Body body: RequestBody): Flowable<ResponseBody>

    @POST
    fun post(@Url path: String, @Body params: Map<String, String?>): Flowable<ResponseBody>

    @POST
    fun postJson(@Url path: String, @Body body: RequestBody): Flowable<ResponseBody>

    @POST
    fun postBody(@Url path: String, @Body body: RequestBody): Flowable<ResponseBody>

    @POST
    fun postForm(@Url path: String, @Body params: Map<String, String?>): Flowable<ResponseBody>

    @POST
    fun bindBank(@Url path: String, @Body body: RequestBody): Flowable<ResponseBody>

    @POST
    fun postMap(@Url path: String, @Body params: Map<String, String?>): Flowable<ResponseBody>
}
