/*
 * Unchecked exception for API failures; the cause-wrapping constructor sets code, while the
 * message constructor leaves it null.
 */
package cn.drasavia.pro.manager.net

class ApiException : RuntimeException {
    var code: Int? = null
    /**
     * 自定义异常
     */
    constructor(throwable: Throwable, code: Int) : super(throwable){
        this.code = code
    }

    constructor(message: String) : super(Throwable(message)) {
    }

}
