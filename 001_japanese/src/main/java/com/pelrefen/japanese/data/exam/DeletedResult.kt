package com.pelrefen.japanese.data.exam

/** ask / writing 删除接口返回的数据。 */
data class DeletedResult(val deleted: Boolean? = null)
