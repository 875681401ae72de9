package com.galdalio.clash.act

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.PayOrderRsp
import com.galdalio.clash.net.http.entity.RechargePlanRsp
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.RechargePlanAdapter
import com.galdalio.clash.vm.MainAtyVM
import com.galdalio.clash.webview.BZYWebViewActivity

/**
 * 充值：lists the plans the backend answers; the user picks one and a pay type (Alipay "1",
 * WeChat "2"), the backend creates the order and the payment page (BZYWebViewActivity) opens it.
 * A paid order closes this page with the payment page's result.
 */
class MemberRechargeActivity : BaseActivity() {
    private lateinit var mainAtyVM: MainAtyVM
    private lateinit var planAdapter: RechargePlanAdapter
    private lateinit var payTypeGroup: RadioGroup
    private var orderPayType = "2"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.member_recharge_layout)
        planAdapter = RechargePlanAdapter()
        planAdapter.setOnItemClickListener { _, _, i -> planAdapter.selected = planAdapter.getItem(i) }
        val planList = findViewById<RecyclerView>(R.id.rv_recharge_list)
        planList.layoutManager = LinearLayoutManager(this)
        planList.adapter = planAdapter
        payTypeGroup = findViewById(R.id.rg_pay_type)
        findViewById<View>(R.id.tv_pay).setOnClickListener { payNow() }
        mainAtyVM = ViewModelProvider(this).get(MainAtyVM::class.java)
        observe(this, mainAtyVM)
        mainAtyVM.getRechargePlans()
    }

    private fun payNow() {
        val plan = planAdapter.selected
        if (plan == null) {
            RxToast.info(resources.getString(R.string.selectRechargeAmount))
            return
        }
        orderPayType = if (payTypeGroup.checkedRadioButtonId == R.id.rb_alipay) "1" else "2"
        mainAtyVM.payOrder(plan.id, orderPayType)
    }

    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        if (httpStatus.reqType == HttpReqType.PAY_ORDER) {
            showLoading(resources.getString(R.string.GeneratingOrder), this)
        }
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.RECHARGE_PLANS -> {
                val rsp = httpStatus.rsp as RechargePlanRsp
                if (rsp.code == "1000") {
                    planAdapter.setList(rsp.data)
                } else {
                    RxToast.error(resources.getString(R.string.FailedRechargeList))
                }
            }

            HttpReqType.PAY_ORDER -> {
                hideLoading()
                val order = (httpStatus.rsp as PayOrderRsp).takeIf { it.code == "1000" }?.data
                if (order == null) {
                    RxToast.error(resources.getString(R.string.OrderGenerationFailed))
                    return
                }
                openPayPage(order)
            }

            else -> {}
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.RECHARGE_PLANS -> RxToast.error(resources.getString(R.string.FailedRechargeList))
            HttpReqType.PAY_ORDER -> {
                hideLoading()
                RxToast.error(resources.getString(R.string.OrderGenerationFailed))
            }

            else -> {}
        }
    }

    /** Alipay's pay page is written to the file that the payment page's pay_type "1" loads. */
    private fun openPayPage(order: PayOrderRsp.Data) {
        if (orderPayType == "1") {
            val file = BZYWebViewActivity.alipayHtmlFile()
            file.parentFile?.mkdirs()
            file.writeText(order.payPage ?: "")
        }
        val intent = Intent(this, BZYWebViewActivity::class.java)
        intent.putExtra("pay_type", orderPayType)
        intent.putExtra("wx_pay_url", order.payUrl)
        intent.putExtra("wx_pay_outTradeNo", order.outTradeNo)
        startActivityForResult(intent, 1)
    }

    /** A paid order goes back to the page that opened the recharge, which refreshes the login state. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (BZYWebViewActivity.isPaid(resultCode)) {
            setResult(resultCode)
            finish()
        }
    }
}
