/*
 * Wraps AMap's drive-route calculation as an RxJava Function, so a route query can be turned into
 * a one-item Flowable inside a chain such as flatMap. A result is emitted with just. A null result
 * becomes an ApiException with code -1, and a thrown exception becomes an error Flowable rather
 * than escaping apply.
 */
package com.lantenex.jxycdriver.ui.special_car.dialog

import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RouteSearch
import com.lantenex.jxycdriver.endpoints.ApiException
import io.reactivex.Flowable
import io.reactivex.functions.Function

class DriveRouteQueryFunction(private val search: RouteSearch,private val query:RouteSearch.DriveRouteQuery): Function<RouteSearch.DriveRouteQuery, Flowable<DriveRouteResult?>> {

    override fun apply(it: RouteSearch.DriveRouteQuery): Flowable<DriveRouteResult?> {
        return planRoute(it)
    }

    /**
     * calculateDriveRoute blocks, so the route search runs on whichever thread calls apply.
     */
    fun planRoute(it: RouteSearch.DriveRouteQuery): Flowable<DriveRouteResult?> = try {
        val rs = search.calculateDriveRoute(query)
        if (rs == null){
            Flowable.error(ApiException(-1,"路径规划出错"))
        }else{
            Flowable.just(rs)
        }
    }catch (e:Exception){
        Flowable.error(e)
    }
}
