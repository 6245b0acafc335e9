/*
 * Adapts the blocking POI search to an RxJava flatMap step. It emits the search result as a
 * one-item Flowable, and turns a null result or a thrown exception into an error Flowable.
 */
package com.lantenex.jxycdriver.ui.special_car

import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import io.reactivex.Flowable
import io.reactivex.functions.Function

class PoiSearchFunction constructor(private val search:PoiSearch) : Function<PoiSearch.Query, Flowable<PoiResult>> {
    override fun apply(t: PoiSearch.Query): Flowable<PoiResult> {
        return try {
            // This sets the query on the shared PoiSearch instance that was passed in at
            // construction.
            search.query = t
            val result = search.searchPOI()
            if(null != result){
                Flowable.just(result)
            }else{
                Flowable.error(Throwable("未知位置"))
            }
        }catch (e:Exception){
            Flowable.error(e)
        }
    }

}
