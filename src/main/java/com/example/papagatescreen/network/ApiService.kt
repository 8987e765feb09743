package com.example.papagatescreen.network

import com.example.papagatescreen.network.response.DeviceInfo
import com.example.papagatescreen.network.response.DevicePassageRecord
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * API服务接口
 */
interface ApiService {
    
    /**
     * 根据设备编号获取设备信息
     * @param device_no 设备编号
     * @return 包含设备信息的响应
     */
    @POST("/device/feescreen/getByDeviceNo")
    @FormUrlEncoded
    suspend fun getDeviceInfo(@Field(value = "device_no") device_no: String): BaseResponse<DeviceInfo>
    
    /**
     * 查询闸机通过信息
     * @param device_id 设备ID
     * @return 包含设备通行记录的响应
     */
    @POST("/enterAdmin/gate/getEnterMsg")
    @FormUrlEncoded
    suspend fun getEnterMsg(@Field(value = "device_id") device_id: String): BaseResponse<DevicePassageRecord>
}
