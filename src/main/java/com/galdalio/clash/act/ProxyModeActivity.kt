package com.galdalio.clash.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cncat.vpn.common.constants.Intents
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.tencent.mmkv.MMKV

/**
 * PAC / global choice. The choice is stored in "global_model", broadcast as ACTION_Glo_Mode with
 * "mode" (like ChangeNodeActivity.sendMode), and the page finishes with RESULT_OK.
 */
class ProxyModeActivity : BaseActivity() {

    enum class ProxyMode {
        PAC, GLOBAL
    }

    private lateinit var pacLayout: LinearLayout
    private lateinit var globalLayout: LinearLayout
    private lateinit var pacText: TextView
    private lateinit var globalText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_proxymodel)
        pacLayout = findViewById(R.id.ll_pac_mode)
        globalLayout = findViewById(R.id.ll_global_model)
        pacText = findViewById(R.id.tvProA)
        globalText = findViewById(R.id.tvProj)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        pacLayout.setOnClickListener { chooseMode(ProxyMode.PAC) }
        globalLayout.setOnClickListener { chooseMode(ProxyMode.GLOBAL) }
        if (MMKV.defaultMMKV().decodeBool("global_model", false)) {
            showMode(ProxyMode.GLOBAL)
        } else {
            showMode(ProxyMode.PAC)
        }
    }

    private fun showMode(mode: ProxyMode) {
        pacLayout.isSelected = mode == ProxyMode.PAC
        globalLayout.isSelected = mode == ProxyMode.GLOBAL
        pacLayout.setBackgroundResource(if (mode == ProxyMode.PAC) R.drawable.oc_proxy_choose_bg else 0)
        globalLayout.setBackgroundResource(if (mode == ProxyMode.GLOBAL) R.drawable.oc_proxy_choose_bg else 0)
        pacText.setTextColor(Color.parseColor(if (mode == ProxyMode.PAC) "#FFFFFF" else "#B36C1B"))
        globalText.setTextColor(Color.parseColor(if (mode == ProxyMode.GLOBAL) "#FFFFFF" else "#B36C1B"))
    }

    private fun chooseMode(mode: ProxyMode) {
        val isGlobal = mode == ProxyMode.GLOBAL
        showMode(mode)
        MMKV.defaultMMKV().encode("global_model", isGlobal)
        YMMainActivity.glo = isGlobal
        val intent = Intent(Intents.ACTION_Glo_Mode)
        intent.putExtra("mode", isGlobal)
        sendBroadcast(intent.setPackage(packageName))
        setResult(RESULT_OK)
        finish()
    }
}
